package com.beintoo.wrappers;

/**
 * Stand-in for a Beintoo player, with its user.
 */
public class Player {
	private final User user;

	public Player(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
