/*
 * Plain holder of the signed-in user's accountId, wwid, nickname and avatar URL, filled by
 * AccountInfo.parseFrom.
 */
package com.torsazo.assistant.account.data.model;

/**
 * The signed-in user as the screens show it. Every field is null while nobody is signed in.
 */
public class Account {
    public String accountId;
    public String wwid;
    public String nickName;
    public String headUrl;
}
