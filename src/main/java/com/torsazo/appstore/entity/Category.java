/*
 * NodeGroup for a category whose name doubles as its node id through setCategoryName.
 */
package com.torsazo.appstore.entity;

public class Category extends NodeGroup {

    private String categoryName = "";

    public Category() {
        setType("type_gategory");
    }

    /**
     * Leaves the type tag null, unlike the no-argument constructor. Example: groupId 7 gives the
     * group name "7".
     */
    public Category(int groupId, String name) {
        setGroupName(String.valueOf(groupId));
        setCategoryName(name);

        categoryName = name;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        setId(categoryName);
        this.categoryName = categoryName;
    }
}
