// Stand-in for the Umeng social SDK's com.umeng.socialize.bean.SocializeEntity: the share entity
// a platform callback receives. The app reads nothing from it.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
