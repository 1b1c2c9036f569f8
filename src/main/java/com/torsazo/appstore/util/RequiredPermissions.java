/*
 * A single static, mutable list of permission names, shared across the whole process.
 */
package com.torsazo.appstore.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the app asks for at start; WelcomeActivity fills the list.
 */
public class RequiredPermissions {
    public static final List<String> list = new ArrayList<>();
}
