/*
 * Plain bean pairing a name with a count, which start as null and 0.
 */
package melnevex.lib.ookbeeme.service.userapi;

public class NameCount {

	private String name;
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
