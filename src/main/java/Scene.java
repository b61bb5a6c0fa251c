/*
 * Callback contract in which integer state and group ids drive a screen: a state is ticked with a
 * time delta, entered and left with the neighbouring state id, drawn through LCDUI Graphics and
 * given key codes with an event type. Loading methods take a group or state id with a step index,
 * and paintProgress draws with a percentage. Labels are produced by formatLabel from a state, a
 * text id and a slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Scene
{
	public abstract int tick(int state, int dt);
	public abstract void enterNode(int previousState, int state, Entity entity);
	public abstract boolean takesFirstLink(int state);
	public abstract void onLink(int state, int link);
	public abstract void drawNode(int state, Graphics g);
	public abstract void drawItem(int state, Graphics g, Entity entity);
	public abstract void keyEvent(int state, int code, int type);
	public abstract String formatLabel(int state, int textId, int slot);
	public abstract boolean keepsLoaded(int group, int otherGroup);
	public abstract int getGroupSteps(int group);
	public abstract int getNodeSteps(int state);
	public abstract int getFinishWeight(int state);
	public abstract void setLoading(int state, boolean loading);
	public abstract void loadGroupStep(int group, int step);
	public abstract void loadNodeStep(int state, int step);
	public abstract void unloadGroup(int group, int nextGroup);
	public abstract void leaveNode(int state, int nextState);
	public abstract boolean hasItem(int state);
	public abstract void refresh();
	public abstract void prepare();
	public abstract void attach(int state, Entity entity, int phase);
	public abstract boolean recordsHistory(int state);
	/**
	 * This and the following methods up to bind each take an int id and an Entity, plus text,
	 * SpriteAnimation, Image arguments, or slot, count and target ints.
	 */
	public abstract void setStyle(int id, Entity entity, int type, int itemCount, int style);
	
	public abstract void addLabel(int id, Entity entity, String text, SpriteAnimation animation, int alignment);
	public abstract void addImage(int id, Entity entity, String text, javax.microedition.lcdui.Image image, int alignment);
	public abstract void setSoftKey(int id, Entity entity, int softKey, int position);
	public abstract void addButton(int id, Entity entity, int slot, int kind, String text, SpriteAnimation animation, Image images[], int target);
	public abstract void addChoice(int id, Entity entity, int slot, String text, SpriteAnimation animation, Image icons[], String options[], SpriteAnimation optionAnimation, Image optionImages[], int target);
	public abstract void addRange(int id, Entity entity, int slot, String text, SpriteAnimation animation, Image images[], int count, int initial, int target);
	public abstract void setFlags(int id, Entity entity, int flags);
	public abstract void bind(int id, Entity entity);

	public abstract void paintProgress(Graphics g, int percent);
}
