// Stand-in for the platform's i18n service, on Spring's MessageSource (messages.properties).
package com.veldevel.ocp.core.i18n;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class I18nService {

    @Autowired
    private MessageSource messageSource;

    public String i18n(String key, Object... args) {
        return messageSource.getMessage(key, args, key, LocaleContextHolder.getLocale());
    }
}
