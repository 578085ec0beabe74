/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's harvestable types, which no registry serves.
 */
package com.networkbench.agent.impl.harvest.type;

public enum HarvestableType {
    OBJECT
}
