/*
 * Application subclass whose onCreate runs the base startup, then passes itself to z4.a_2.b.
 */
package com.solvedor.quickpik;

public class Application extends h5.a_2 {
    @Override
    public void onCreate() {
        super.onCreate();
        z4.a_2.b(this);
    }
}
