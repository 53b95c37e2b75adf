package com.allavel.weibo;

/**
 * A Sina Weibo user attached to a SinaWeiboContent. The content only keeps these users in its
 * list; no field of the user is read yet.
 */
public class SinaWeiboUser {
}
