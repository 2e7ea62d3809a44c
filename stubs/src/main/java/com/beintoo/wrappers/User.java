package com.beintoo.wrappers;

/**
 * Stand-in for a Beintoo user: the names and country that the game reports.
 */
public class User {
	private final String nickname;
	private final String name;
	private final String country;

	public User(String nickname, String name, String country) {
		this.nickname = nickname;
		this.name = name;
		this.country = country;
	}

	public String getNickname() {
		return nickname;
	}

	public String getName() {
		return name;
	}

	public String getCountry() {
		return country;
	}
}
