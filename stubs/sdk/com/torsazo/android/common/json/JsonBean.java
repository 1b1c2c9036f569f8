// Stand-in for the maker's common library JsonBean: a marker for beans written as JSON.
package com.torsazo.android.common.json;

public interface JsonBean {
}
