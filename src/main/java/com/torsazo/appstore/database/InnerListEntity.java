/*
 * Plain data holder for one INNER_LIST row; the nullable Long id is null until insert unless the
 * caller sets it.
 */
package com.torsazo.appstore.database;

/**
 * Entity mapped to table INNER_LIST.
 */
public class InnerListEntity {

    private Long id;
    private String name;
    private String showName;
    private Integer uid;
    private String username;
    private String type;


    public InnerListEntity() {
    }

    /**
     * Parameters follow the table's column order, which InnerListDao.readEntity relies on when it
     * builds entities from a cursor.
     */
    public InnerListEntity(Long id, String name, String showName, Integer uid, String username , String type) {
        this.id = id;
        this.name = name;
        this.showName = showName;
        this.uid = uid;
        this.username = username;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    /**
     * uid and username have getters only, so they can be set only through the full constructor.
     */
    public Integer getUid() {
        return uid;
    }

    public String getUsername(){
        return username;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
