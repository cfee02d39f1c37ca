/*
 * Process-wide holder for one IApplication: registerAsApplication stores it, and getInstance
 * returns it but throws until a non-null object has been registered.
 */
package eu.ixtetro.LexMed.AppTools;

public class ApplicationProxy {
    private static IApplication mApplication=null;

    public static IApplication getInstance() throws Exception {
        if( mApplication == null ){
            throw new Exception("Application object must be registered before using proxy!");
        }
        return mApplication;
    }

    public static void registerAsApplication(IApplication appObjToRegister){
        mApplication=appObjToRegister;
    }
}
