package com.cyvinia.telugumoviesongs;

/** The player service. Only its state enum is here so far; the player part fills in the rest. */
public class AudioService {

    public enum PlayerState { Stopped, Playing, Paused, Preparing }
}
