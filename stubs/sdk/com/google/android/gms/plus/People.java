/*
 * Stand-in for Google Play services' Google+ people service. It keeps the people that the run
 * playing the server gives it (setPeople): the signed-in user and the people visible to the user.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Arrays;

public class People {
    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();
    }

    private static Person sCurrentPerson;
    private static Person[] sVisible = new Person[0];

    /** Run side: the signed-in user and the people visible to the user. */
    public static void setPeople(Person currentPerson, Person... visible) {
        sCurrentPerson = currentPerson;
        sVisible = visible;
    }

    private static void check(GoogleApiClient client) {
        if (!client.hasConnectedApi(Plus.API)) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        check(client);
        return sCurrentPerson;
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        check(client);
        final PersonBuffer buffer = new PersonBuffer(Arrays.asList(sVisible));
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public PersonBuffer getPersonBuffer() {
                return buffer;
            }
        });
    }
}
