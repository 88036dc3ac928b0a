package ru.lorlatec.player;

//=====================================================================================================
/**
 * Класс, хранящий в виде объекта характеристики гиперссылки
 * @property	url			URL гиперссылки
 * @property	text		Текст гиперссылки
 */
public class Hyperlink {
	
	/**
	 * Both fields start as empty strings, so the getters never return null unless null is set.
	 */
	private String url = "";
	private String text = "";

	public void setUrl(String linkUrl) {
		url = linkUrl;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setText(String linkText) {
		text = linkText;
	}
	
	public String getText() {
		return text;
	}
	
}
