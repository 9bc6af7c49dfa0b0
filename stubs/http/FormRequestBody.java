// Stand-in for the shrunk form body: the names and values become an OkHttp FormBody.
package http;

import java.util.ArrayList;

import okhttp3.FormBody;

public final class FormRequestBody extends RequestBody {
    public FormRequestBody(ArrayList names, ArrayList values) {
        super(build(names, values));
    }

    private static FormBody build(ArrayList names, ArrayList values) {
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < names.size(); i++) {
            builder.add((String) names.get(i), (String) values.get(i));
        }
        return builder.build();
    }
}
