package com.torsazo.appstore.ui.layout;

/**
 * Layout settings handed to tab pages; the pages take none of them yet.
 */
public class ListLayoutConfig {
}
