// Stand-in for the vivo push state callback (obfuscated name as the code calls it; not served
// by any registry): a(state) gets 0 on success, another code on failure.
package com.vivo.push;

public interface a_2 {

    void a(int state);
}
