// Stand-in for Firebase's InstanceIdResult (firebase-iid): the token FirebaseInstanceId issued.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
