/*
 * Receives ImageManager results: the request's path, its type and a status code.
 */
package org.cocos2dx.javascript;

public interface ImageManagerBack {
    void saveLocalImageBack(String path, String type,int code);
    void saveUrlImageBack(String path, String type,int code);
}
