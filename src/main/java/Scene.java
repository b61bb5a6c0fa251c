import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most add and placement methods take an int id and then the Entity they apply to; other argument
 * meanings are left to implementations.
 */
public interface Scene
{
	public abstract int getTile(int state, int dt);
	public abstract void placeUnit(int previousState, int state, Entity entity);
	public abstract boolean isBlocked(int state);
	public abstract void setCursor(int state, int link);
	public abstract void drawRow(int state, Graphics g);
	public abstract void drawItem(int state, Graphics g, Entity entity);
	public abstract void setLevel(int state, int code, int type);
	public abstract String formatLabel(int state, int textId, int slot);
	public abstract boolean canMove(int group, int otherGroup);
	public abstract int getCost(int group);
	public abstract int getPrice(int state);
	public abstract int getHealth(int state);
	public abstract void setVisible(int state, boolean loading);
	public abstract void setPosition(int group, int step);
	public abstract void setSize(int state, int step);
	public abstract void setOffset(int group, int nextGroup);
	public abstract void setScale(int state, int nextState);
	public abstract boolean isSelected(int state);
	public abstract void refresh();
	public abstract void prepare();
	public abstract void attach(int state, Entity entity, int phase);
	public abstract boolean isEnabled(int state);
	public abstract void spawn(int id, Entity entity, int type, int itemCount, int style);
	
	public abstract void addLabel(int id, Entity entity, String text, SpriteAnimation animation, int alignment);
	/**
	 * The fully qualified Image is the same lcdui class as the imported one.
	 */
	public abstract void addImage(int id, Entity entity, String text, javax.microedition.lcdui.Image image, int alignment);
	public abstract void addBox(int id, Entity entity, int softKey, int position);
	public abstract void addButton(int id, Entity entity, int slot, int kind, String text, SpriteAnimation animation, Image images[], int target);
	public abstract void addMenu(int id, Entity entity, int slot, String text, SpriteAnimation animation, Image icons[], String options[], SpriteAnimation optionAnimation, Image optionImages[], int target);
	public abstract void addSprite(int id, Entity entity, int slot, String text, SpriteAnimation animation, Image images[], int count, int initial, int target);
	public abstract void moveTo(int id, Entity entity, int flags);
	public abstract void bind(int id, Entity entity);

	public abstract void paintLayer(Graphics g, int percent);
}
