package ru.galnevik.pnstools.lite.core;

/** Short name under which MiniGames calls the JSON helpers of GameStateDetector. */
public abstract class J extends GameStateDetector {
}
