package org.jivesoftware.smack;

/**
 * The user's roster. In this service RosterManager keeps the roster in the database, so the
 * connection holds none and XMPPConnection.getRoster returns null.
 */
public class Roster {
}
