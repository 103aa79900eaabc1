/*
 * Plain holder for one bookmark: a numeric id, its address and its title, with no checks on the
 * values set.
 */
package jp.calrarel.FAVO;

//お気に入り（ブックマーク）1件分
public class Favorite {
	private int id;
	private String url;
	private String title;

	public int getId() {
		return id;
	}
	public String getUrl() {
		return url;
	}
	public String getTitle() {
		return title;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
