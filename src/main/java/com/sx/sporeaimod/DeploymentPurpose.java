/*
 * Why a calamity is deployed; AI replies deploy with PERSONAL.
 */
package com.sx.sporeaimod;

public enum DeploymentPurpose {
    PERSONAL,
    WAR
}
