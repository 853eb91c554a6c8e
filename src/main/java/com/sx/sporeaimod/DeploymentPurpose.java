package com.sx.sporeaimod;

/**
 * Why a unit is deployed: for a player (PERSONAL) or for a war campaign (WAR).
 */
public enum DeploymentPurpose {
    PERSONAL,
    WAR
}
