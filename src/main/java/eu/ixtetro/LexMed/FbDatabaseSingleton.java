package eu.ixtetro.LexMed;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Holds one root reference to the Firebase database. getDatabase or init creates it on first use.
 */
public class FbDatabaseSingleton {

    private static DatabaseReference reference = null;
    public final static Object FbDatabaseSingletonGuard = new Object();

    private FbDatabaseSingleton()
    {
        reference = FirebaseDatabase.getInstance().getReference();
    }

    //Return or create, if needed, the DatabaseReference of the database
    public static DatabaseReference getDatabase() {
        if(reference == null)
            reference = FirebaseDatabase.getInstance().getReference();
        return reference;
    }

    //Create the DatabaseReference if it does not exist yet
    public static void init() {
        if(reference == null)
            reference = FirebaseDatabase.getInstance().getReference();
    }

}
