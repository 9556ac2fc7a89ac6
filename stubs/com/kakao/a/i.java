// Plain stand-in for the Kakao SDK's ISessionConfig (com.kakao.auth).
package com.kakao.a;

public interface i {
    e_2[] a();

    boolean b();

    c_2 c();

    boolean d();
}
