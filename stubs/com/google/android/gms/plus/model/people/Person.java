// Stand-in for com.google.android.gms.plus.model.people.Person of Google+ (play-services-plus, not
// served any more): a Google+ profile, here only its name parts. The sign-in code that obtains a
// profile supplies an implementation.
package com.google.android.gms.plus.model.people;

public interface Person {

    /** The person's name, or null when the profile has none. */
    Name getName();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }
}
