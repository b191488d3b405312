/*
 * Spring configuration that wires the user module. It builds a passay password validator with
 * fixed rules, and two DAOs on the shared OrientDB pool. It also creates the owner writer and the
 * user service, which receive those DAOs and the password encoder from the container.
 */
package com.brinorix.sca.scar.server.user.ioc;

import com.brinorix.sca.scar.server.sam.handler.SamUsageStatsUpdater;
import com.brinorix.sca.scar.server.user.dao.UserDao;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;
import com.brinorix.sca.scar.server.user.handler.OwnerWriter;
import com.brinorix.sca.scar.server.user.service.UserService;
import com.orientechnologies.orient.core.db.ODatabasePool;

import java.util.Arrays;

import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.LengthRule;
import org.passay.PasswordValidator;
import org.passay.Rule;
import org.passay.WhitespaceRule;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class UserIOC {

	@Bean
	public PasswordValidator passwordValidator() {
		// A password is valid only when every rule in the list passes. For example, "Abcdefgh1"
		// has nine characters, an upper-case letter, lower-case letters and a digit, but it fails
		// because it has no special character.
		return new PasswordValidator(
			Arrays.<Rule>asList(
				// Length between 9 and inf. characters
				new LengthRule(9, Integer.MAX_VALUE),
				// At least one upper-case character
				new CharacterRule(EnglishCharacterData.UpperCase, 1),
				// At least one lower-case character
				new CharacterRule(EnglishCharacterData.LowerCase, 1),
				// At least one digit
				new CharacterRule(EnglishCharacterData.Digit, 1),
				// At least one special character
				new CharacterRule(EnglishCharacterData.Special, 1),
				// No whitespace
				new WhitespaceRule()
			)
		);
	}

	@Bean
	public OwnerWriter ownerWriter(UserDao userDao, UserRoleDao userRoleDao, PasswordEncoder passwordEncoder) {
		return new OwnerWriter(userDao, userRoleDao, passwordEncoder);
	}

	@Bean
	public UserService userService(PasswordEncoder passwordEncoder, UserDao userDao, UserRoleDao userRoleDao, @Lazy SamUsageStatsUpdater usageStatsFetcher) {
		return new UserService(passwordEncoder, userDao, userRoleDao, usageStatsFetcher);
	}

	/**
	 * Both DAOs are built on the same ODatabasePool bean.
	 */
	@Bean
	public UserDao userDao(ODatabasePool pool) {
		return new UserDao(pool);
	}

	@Bean
	public UserRoleDao userRoleDao(ODatabasePool pool) {
		return new UserRoleDao(pool);
	}

}
