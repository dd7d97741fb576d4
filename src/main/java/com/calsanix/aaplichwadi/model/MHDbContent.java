package com.calsanix.aaplichwadi.model;

/**
 * A saved search, listed by MaharashtraSavedAdapter. No screen saves or reads one yet, so it holds
 * nothing.
 */
public class MHDbContent {
}
