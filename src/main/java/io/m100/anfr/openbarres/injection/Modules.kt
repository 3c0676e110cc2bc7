/*
 * Declares Kodein dependency-injection modules that bind the app's configuration checker, REST
 * endpoints and clients, preference store, Diffie-Hellman helper and API facade. Each binding is a
 * singleton, built lazily on first retrieval and then shared, and its dependencies are resolved
 * from the same container.
 */
package io.m100.anfr.openbarres.injection

import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.rest.ApiOpenBarres
import io.m100.anfr.openbarres.rest.ApiOpenBarresAnfr
import io.m100.anfr.openbarres.rest.ApiOpenBarresLogged
import io.m100.anfr.openbarres.utils.DHHelper
import io.m100.anfr.openbarres.utils.ForegroundBackgroundChecker
import io.m100.anfr.openbarres.utils.PreferenceHelper
import java.math.BigInteger
import java.security.SecureRandom
import okhttp3.HttpUrl
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import retrofit2.Retrofit
import io.m100.anfr.openbarres.injection.restApi as restApiBindings

object Modules {

    private val credentials = "credentials"
    internal val userAgent = "userAgent"
    val interceptorAuth = "interceptorAuthTignes"

    val configModule = Kodein.Module(name = "configModule") {
        bind<ForegroundBackgroundChecker>() with singleton {
            ForegroundBackgroundChecker()
        }
    }

    val restApiModule = Kodein.Module("restApiModule") {
        // The untagged HttpUrl and the one tagged "anfr" coexist because Kodein keys bindings by
        // type plus tag, so instance<HttpUrl>() and instance<HttpUrl>("anfr") resolve to different
        // singletons.
        bind<HttpUrl>() with singleton { AnfrBaseUrl(this) }
        bind<Retrofit>() with singleton { DefaultRetrofit(this) }
        bind<ApiOpenBarres>() with singleton { ApiOpenBarresProvider(this) }
        bind<ApiOpenBarresLogged>() with singleton { ApiOpenBarresLoggedProvider(this) }
        bind<HttpUrl>("anfr") with singleton { AnfrDataUrl(this) }
        bind<ApiOpenBarresAnfr>() with singleton { AnfrApiProvider(this) }
    }

    /**
     * The init lambda comes from the package-level restApi imported under an alias, which avoids
     * clashing with this property's own name.
     */
    val restApi = Kodein.Module("restApi", init = restApiBindings)

    val apiHelperModule = Kodein.Module(name = "apiHelperModule") {
        // Every argument is resolved by its parameter type, so ApiHelper's dependencies must be
        // bound in modules imported into the same container.
        bind<ApiHelper>() with singleton {
            ApiHelper(
                instance(),
                preferenceHelper = instance(),
                dhHelper = instance(),
                apiOpenBarres = instance(),
                apiOpenBarresLogged = instance(),
                apiOpenBarresAnfr = instance())
        }
    }

    val preferenceHelperModule = Kodein.Module(name = "preferenceHelperModule") {
        bind<PreferenceHelper>() with singleton {
            PreferenceHelper(instance())
        }
    }

    val dhHelperModule = Kodein.Module(name = "dhHelper") {
        // The generator is 2, and the secret is a random 2046-bit value plus 2, giving a range of
        // 2 to 2^2046+1, which excludes 0 and 1.
        bind<DHHelper>() with singleton {
            DHHelper(
                BigInteger.valueOf(2),
                DHHelper.MODPGroupPrime2048,
                localKeySecret = BigInteger(2046, SecureRandom()).add(BigInteger.valueOf(2))
            )
        }
    }
}
