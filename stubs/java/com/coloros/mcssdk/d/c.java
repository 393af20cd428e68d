// Stand-in for the OPPO push callback interface (obfuscated names as the code calls them; not
// served by any registry). a(int code, String id) answers registration; 0 means success.
package com.coloros.mcssdk.d;

public interface c {

    void a(int code, String s);

    void a(int code, int status);

    void b(int code, int status);

    void b(int code, String s);

    void a();

    void b();

    void c();

    void d();

    void h();

    void i();

    void j();
}
