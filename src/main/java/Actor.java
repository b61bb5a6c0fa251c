/*
 * Contract for game objects stepped by update and drawn by paint on an LCDUI Graphics context.
 */
import javax.microedition.lcdui.Graphics;

public interface Actor
{
	public abstract boolean isAlive(int i);
	public abstract int getDelay(int i);
	public abstract void paint(Graphics g);
	public abstract void setPosition(int i, int j);
	public abstract void update();
	public abstract void setDirection(int i);
	public abstract String getName();
	public abstract int getSize();
}
