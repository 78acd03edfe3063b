/*
 * Write-only payload that pairs a key, a sender and a list of integer ids in to with one
 * MultiMessageInfo in file_ha; it has setters but no getters.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class MassMultiMessageInfo {

	private String key;
	private List<Integer> to;
	private String from;
	private MultiMessageInfo file_ha;

	public void setKey(String key) {
		this.key = key;
	}

	public void setTo(List<Integer> to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setFile_ha(MultiMessageInfo file_ha) {
		this.file_ha = file_ha;
	}
}
