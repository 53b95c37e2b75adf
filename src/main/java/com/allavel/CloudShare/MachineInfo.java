package com.allavel.CloudShare;

/**
 * A paired box of the remote-control panel. The panel keeps a list of them and reads nothing from
 * them yet.
 */
public class MachineInfo {
}
