/*
 * Stand-in for the native engine's side of GPlusClient: the login, logout and user and friends
 * information that the engine gets are kept by Engine (a person by its id, friends by their count).
 */
package stubs.engine;

import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.sylarix.gplayservices.GPlusClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPlusClient.class)
public class ShadowGPlusClient {
    @Implementation
    protected void __OnLogin() {
        Engine.record("__OnLogin");
    }

    @Implementation
    protected void __OnLoginCancelled() {
        Engine.record("__OnLoginCancelled");
    }

    @Implementation
    protected void __OnLogout() {
        Engine.record("__OnLogout");
    }

    @Implementation
    protected void __OnGPUserInfo(Person person) {
        Engine.record("__OnGPUserInfo", person.getId());
    }

    @Implementation
    protected void __OnGPUserInfoFail() {
        Engine.record("__OnGPUserInfoFail");
    }

    @Implementation
    protected void __OnGPFriendsInfo(PersonBuffer personBuffer) {
        Engine.record("__OnGPFriendsInfo", personBuffer.getCount());
    }

    @Implementation
    protected void __OnGPFriendsInfoFail() {
        Engine.record("__OnGPFriendsInfoFail");
    }
}
