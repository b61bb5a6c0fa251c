import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most add and placement methods take an int id and then the Entity they apply to; other argument
 * meanings are left to implementations.
 */
public interface Scene
{
	public abstract int getTile(int i, int j);
	public abstract void placeUnit(int i, int j, Entity entity);
	public abstract boolean isBlocked(int i);
	public abstract void setCursor(int i, int j);
	public abstract void drawRow(int i, Graphics g);
	public abstract void drawItem(int i, Graphics g, Entity entity);
	public abstract void setLevel(int i, int j, int k);
	public abstract String formatLabel(int i, int j, int k);
	public abstract boolean canMove(int i, int j);
	public abstract int getCost(int i);
	public abstract int getPrice(int i);
	public abstract int getHealth(int i);
	public abstract void setVisible(int i, boolean flag);
	public abstract void setPosition(int id, int xPosition);
	public abstract void setSize(int i, int j);
	public abstract void setOffset(int i, int j);
	public abstract void setScale(int i, int j);
	public abstract boolean isSelected(int i);
	public abstract void refresh();
	public abstract void prepare();
	public abstract void attach(int i, Entity entity, int handlerId);
	public abstract boolean isEnabled(int i);
	public abstract void spawn(int id, Entity entity, int angle, int distance, int index);
	
	public abstract void addLabel(int id, Entity entity, String text, SpriteAnimation font, int alignment);
	/**
	 * The fully qualified Image is the same lcdui class as the imported one.
	 */
	public abstract void addImage(int id, Entity entity, String imageKey, javax.microedition.lcdui.Image image, int alignment);
	public abstract void addBox(int id, Entity entity, int width, int height);
	public abstract void addButton(int id, Entity entity, int width, int height, String imageKey, SpriteAnimation spriteSet, Image images[], int style);
	public abstract void addMenu(int id, Entity entity, int width, String label, SpriteAnimation font, Image icons[], String items[], SpriteAnimation spriteSet, Image images[], int option);
	public abstract void addSprite(int id, Entity entity, int width, String imageKey, SpriteAnimation spriteSet, Image images[], int numImages, int defaultFrame, int style);
	public abstract void moveTo(int id, Entity entity, int index);
	public abstract void bind(int id, Entity entity);

	public abstract void paintLayer(Graphics g, int lightDirX);
}
