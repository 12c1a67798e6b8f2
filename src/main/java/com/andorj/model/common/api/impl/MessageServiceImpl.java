/*
 * Resolves message codes through Spring's MessageSource in the locale that LocaleContextHolder
 * holds for the current thread.
 */
package com.andorj.model.common.api.impl;

import com.andorj.model.common.api.MessageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class MessageServiceImpl implements MessageService {

	@Autowired
	private MessageSource messageSource;

	@Override
	public String getMessage(String code) {
		// Delegates with null arguments, so the code is looked up without any placeholders being
		// filled.
		return getMessage(code, null);
	}

	@Override
	public String getMessage(String code, Object[] args) {
		return messageSource.getMessage(code, args, LocaleContextHolder.getLocale());
	}
}
