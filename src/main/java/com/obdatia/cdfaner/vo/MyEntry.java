/*
 * Pairs a group title with its children as one group of an expandable list; both references are
 * fixed at construction, with no setters.
 */
package com.obdatia.cdfaner.vo;

import java.io.Serializable;

/**
 * 分组列表用的键值对：key 为组名，value 为该组的子项（返回的是同一个对象，可直接 add）。
 */
public class MyEntry<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;
	private K key;
	private V value;

	public MyEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

}
