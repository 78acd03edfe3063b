/*
 * One search history entry with a keyword, a frequency count and a last update time; the update
 * time can be set but not read here.
 */
package com.garlalin.doctor.bean;

public class SearchHistoryInfo {

	private String keyWord;
	private int frequency;
	private long updated_at;

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
	}
}
