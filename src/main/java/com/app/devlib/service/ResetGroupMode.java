package com.app.devlib.service;

/**
 * Posted once the rooms have been rebuilt after a regroup request.
 */
public class ResetGroupMode {
}
