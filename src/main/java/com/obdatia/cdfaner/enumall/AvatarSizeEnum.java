package com.obdatia.cdfaner.enumall;

/**
 * 头像尺寸，getValue 为 avatar.php 的 size 参数。
 */
public enum AvatarSizeEnum {
	BIG("big"), MIDDLE("middle"), SMALL("small");

	private String value;

	private AvatarSizeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		// Sent as it stands, e.g. SMALL gives "small".
		return value;
	}
}
