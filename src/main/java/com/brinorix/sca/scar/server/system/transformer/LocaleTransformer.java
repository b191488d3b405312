/*
 * Converts between java.util.Locale and LocaleView in both directions, with language required each
 * way and country optional. A null or language-less input raises IllegalArgumentException rather
 * than producing a partial result.
 */
package com.brinorix.sca.scar.server.system.transformer;

import com.brinorix.sca.scar.server.system.model.LocaleView;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.util.java.Predicates;

import java.util.Locale;
import java.util.Optional;

public final class LocaleTransformer {

    /**
     * When Opt.ofNullable yields empty, this throws IllegalArgumentException. An empty language
     * throws too. Locale("fr", "CA") gives language "fr" and country "CA", while Locale("en")
     * leaves the country unset.
     */
    public static LocaleView from(Locale defaultLocale) {
        Optional<Locale> locale = Opt.ofNullable(defaultLocale);
        locale.orElseThrow(IllegalArgumentException::new);
        LocaleView res = new LocaleView();
        res.setLanguage(locale.map(Locale::getLanguage).filter(Predicates.notEmptyString()).orElseThrow(IllegalArgumentException::new));
        locale.map(Locale::getCountry).filter(Predicates.notEmptyString()).ifPresent(res::setCountry);
        return res;
    }

    /**
     * A view with language "en" and a country for which Opt.ofBlankString gives a value becomes
     * new Locale("en", country); otherwise it becomes new Locale("en"). A null view or empty
     * language throws IllegalArgumentException.
     */
    public static Locale from(LocaleView view) {
        return Opt.ofNullable(view)
                .map(LocaleView::getLanguage)
                .filter(Predicates.notEmptyString())
                .map(l -> Opt.ofBlankString(view.getCountry()).map(c -> new Locale(l, c)).orElseGet(() -> new Locale(l)))
                .orElseThrow(IllegalArgumentException::new);
    }

    /**
     * Throws even when reached by reflection, so no instance ever exists.
     */
    private LocaleTransformer() {
        throw new AssertionError();
    }
}
