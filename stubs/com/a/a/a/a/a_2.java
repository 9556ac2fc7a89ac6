// Stands in for the HTTP stack of an extension package under Volley's toolbox: Volley's HurlStack as it is.
package com.a.a.a.a;

import com.android.volley.toolbox.HurlStack;

public class a_2 extends HurlStack {
}
