/*
 * An OkHttp interceptor that adds a referer header, set to UrlConfig.ossUrl, to every request
 * before passing it down the chain.
 */
package app.net;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RefererInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request.Builder builderNewBuilder = chain.request().newBuilder();
        String str = UrlConfig.ossUrl;
        Intrinsics.checkNotNullExpressionValue(str, "REFERER");
        // addHeader appends rather than replaces, so an existing referer is kept alongside this
        // one.
        Request requestBuild = builderNewBuilder.addHeader("referer", str).build();
        return chain.proceed(requestBuild);
    }
}
