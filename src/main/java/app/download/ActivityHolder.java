/*
 * Wraps a MainActivity reference so MessageTask can carry it as its target.
 */
package app.download;

import nl.lanrodor.simulator.MainActivity;

public record ActivityHolder(MainActivity activity) {}
