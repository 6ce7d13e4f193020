package com.lanvebex.completionServices.access;

/**
 * Declares no members and carries no state or behaviour.
 */
public class RemoteProc {}
