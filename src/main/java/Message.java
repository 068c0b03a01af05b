/**
 * A plain data record. index starts at -1; kind, flags and state start at 0.
 */
public class Message {
	byte kind = 0;
	String value;
	int x;
	int width;
	int height;
	int order;
	int index = -1;
	int group;
	int count;
	int flags = 0;
	int state = 0;
	String label;
	
	public Message() {
	}
}
