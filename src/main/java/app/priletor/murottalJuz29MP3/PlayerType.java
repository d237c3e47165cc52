/*
 * Lists the player kinds; STREAM is the only one.
 */
package app.priletor.murottalJuz29MP3;

/**
 * The kind of player a screen asks AudioService for.
 */
public enum PlayerType {
	STREAM
}
