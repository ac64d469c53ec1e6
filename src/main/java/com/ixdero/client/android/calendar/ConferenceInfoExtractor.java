/*
 * Finds a conference dial-in number and its access code in a meeting description. parse pulls
 * every digit run out of the text. It takes as access number the first one known to be good
 * (whitelisted, or the user's own access number), and as access code a later number of at least
 * six digits that is known not to be a phone number. Numbers not yet classified are looked up in
 * the phone-list table; if still unknown and the device is online, they go to the validation
 * service in batches, and each verdict is cached in memory and stored. When that lookup cannot
 * run, a second pass guesses from position alone.
 */
package com.ixdero.client.android.calendar;

import android.telephony.PhoneNumberUtils;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.PhonelistDao;
import com.ixdero.client.android.phone.ValidationServiceAccessor;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceInfoExtractor {


	/**
	 * Filled lazily from the database by getWhitelist and only added to after that; it is static,
	 * so every instance shares it, and the reference lets concurrent first loads agree on one set.
	 */
	private static AtomicReference<Set<String>> whiteListedNumbersAtom = new AtomicReference<Set<String>>();
	/**
	 * Numbers marked invalid by the validator or the stored list, with the number as both key and
	 * value. At most 5000 entries are kept; an evicted number counts as unknown again, and
	 * findNewNumbers then restores it from the database.
	 */
	private static final Cache<String,String> blackListedNumbers = CacheBuilder.newBuilder().maximumSize(5000).build();

	/**
	 * Runs of digits, dashes, dots and parentheses; a space ends a run, so "303.555.0199" is one
	 * match but "303 555 0199" is three.
	 */
	private final static Pattern findNumbersPattern = Pattern.compile("[0-9\\-\\.\\(\\)]+");

	static Logger log = LoggerFactory.getLogger("CalendarLogs");


	private final DatabaseHelper db;
	private final String meeting;

	public ConferenceInfoExtractor(DatabaseHelper db, String meeting) {
		this.db = db;
		this.meeting = meeting;
		// Field initializers such as supportNumbers run before this body, so the set already
		// exists here even though it is declared further down.
		populateSupportNumbers(supportNumbers);
		log.debug("meetingDescription="+meeting);
	}

	/**
	 * Numbers that are never taken as an access code, even when blacklisted or guessed.
	 */
	private void populateSupportNumbers(Set<String> numbers) {
		numbers.add("8005550100");
		numbers.add("3035550101");
		numbers.add("8885550102");
		numbers.add("18885550102");
		numbers.add("13035550103");
		numbers.add("3035550103");
		numbers.add("13035550103");
		numbers.add("2075550104");
		numbers.add("442075550104");
	}

	/**
	 * Loads the whitelisted rows only while the shared reference is unset. If two threads load at
	 * once, compareAndSet keeps the first set and drops the other, so both return the same
	 * concurrent set, which callers add to directly.
	 */
	protected Set<String> getWhitelist() {
		if(whiteListedNumbersAtom.get() == null) {
			Set<String> whiteListedNumbers = Sets.newConcurrentHashSet();
			List<PhonelistDao> allWhitelisted = PhonelistDao.getAllWhitelisted(db);
			for(PhonelistDao phoneDao : allWhitelisted) {
				log.debug("whitelisting: "+phoneDao.getPhone());
				whiteListedNumbers.add(phoneDao.getPhone());
			}

			whiteListedNumbersAtom.compareAndSet(null, whiteListedNumbers);
		}

		return whiteListedNumbersAtom.get();
	}

	private boolean wasFallbackParse = false;

	private Optional<String> accessNumber = Optional.absent();
	private Optional<String> accessCode = Optional.absent();

	private final Set<String> supportNumbers = new HashSet<String>();

	/**
	 * Parse message for conference numbers
	 */
	protected ConferenceInfoExtractor parse(ValidationServiceAccessor vsa) {
		log.debug("parse meeting");
		// Reset so a repeated parse does not keep guess mode from an earlier call.
		wasFallbackParse = false;
		List<String> allNumbers = findAllNumbers(this.meeting);
		if(allNumbers.size() > 0) {
			Optional<String> forcedAccessNumber = Optional.absent();
			// The user's own access number forces the choice: it and the first meeting number that
			// PhoneNumberUtils.compare matches to it are whitelisted, and only that matched number
			// may become the access number.
			String userAccessNumber = ProfileHelper.getAccessNumber(db.getContext());
			if(!Strings.isNullOrEmpty(userAccessNumber)) {
				getWhitelist().add(userAccessNumber);
		        for(String number : allNumbers) {
		        	if(PhoneNumberUtils.compare(number, userAccessNumber)) {
		        		getWhitelist().add(number);
		        		forcedAccessNumber = Optional.of(number);
		        		break;
		        	}
		        }
			}

			// The first pass uses only what is already classified and makes no network call.
			this.searchCacheForCodes(forcedAccessNumber, allNumbers, false);

			// If the first pass did not find both parts, unknown numbers are classified and the
			// search runs again. When classification cannot run, wasFallbackParse turns that
			// second search into a guess.
			if(!hasAccessCodes()) {
				// Only numbers missing from both in-memory lists and from the stored table reach
				// the validation service.
				Set<String> numbersNotCheckedYet = findNewNumbers(db, allNumbers);
				if(numbersNotCheckedYet.size() > 0) {
					if(!DeviceInformationUtil.isOnline(db.getContext())) {
						log.info("no network, skipping remote phone lookups");
						wasFallbackParse = true;
					} else {
						try {
							blackOrWhitelistNewNumbers(db, vsa, numbersNotCheckedYet);
						} catch (IOException ioExp) {
							log.warn("failed checking numbers", ioExp);
							AppTracker.trackException(db.getContext(), ioExp, false);
							wasFallbackParse = true;
						}
					}
				}

				//check for whitelisted
				this.searchCacheForCodes(forcedAccessNumber, allNumbers, wasFallbackParse);
			}
		}
		// Returns this so a caller can read accessNumber() and accessCode() straight away.
		return this;
	}

	protected boolean isBlacklisted(String number) {
		return blackListedNumbers.getIfPresent(number)!= null;
	}

	/**
	 * Walks allNumbers once with one iterator: once the access number is chosen,
	 * searchForAccessCode continues from the next element, so the code must come after the number
	 * in the text. Without guess the loop runs only if the whitelist is non-empty. Example: with
	 * [3035550199, 123456], where 3035550199 is whitelisted and 123456 is blacklisted, the result
	 * is number 3035550199 and code 123456.
	 */
	private void searchCacheForCodes(Optional<String> forcedAccessNumber, List<String> allNumbers, boolean guess) {
		Set<String> whiteListNumbers = getWhitelist();
		Set<String> savedAccessNumbers = ProfileHelper.getAllAccessNumbers(db.getContext());
		// Saved profile access numbers are merged into the shared whitelist on every call.
		whiteListNumbers.addAll(savedAccessNumbers);

		if(guess || whiteListNumbers.size() > 0) {
			for(Iterator<String> itr = allNumbers.iterator();itr.hasNext();) {
				String an = itr.next();
				// With a forced number every other number is skipped, even whitelisted ones, and
				// the blacklist is not checked.
				if(forcedAccessNumber.isPresent()) {
					if(forcedAccessNumber.get().equals(an)) {
						accessNumber = Optional.of(an);
						log.debug("search check(forced) an="+an);
						searchForAccessCode(whiteListNumbers, itr, guess);
						break;
					}
					continue;
				}
				// In guess mode the first number that is not blacklisted is taken, whether or not
				// it is whitelisted.
				if(guess || whiteListNumbers.contains(an)) {
					if (isBlacklisted(an)) {
						continue;
					}
					accessNumber = Optional.of(an);
					log.debug("search check(guess="+guess+") an="+an);
					searchForAccessCode(whiteListNumbers, itr, guess);
					break;
				}
			}
		}
	}

	private void searchForAccessCode(Set<String> whiteListNumbers,
			Iterator<String> itr,
			boolean guess) {
		while(itr.hasNext()) {
			String ac = itr.next();
			// Shorter runs are never codes. With guess set, the first run of six or more digits
			// that is neither whitelisted nor a support number wins.
			if(ac.length() < 6) {
				continue;
			}
			
			log.debug("search check ac="+ac);
			if(!whiteListNumbers.contains(ac)) {
				if(guess || isBlacklisted(ac)) {
					if(!supportNumbers.contains(ac)){
						accessCode = Optional.of(ac);
						log.debug("search detection ac="+accessCode.get());
						break;
					}
				}
			}
		}
	}

	/**
	 * Sends numbers to the validator in slices of at most 30, so 65 numbers go as 30, 30 and 5. A
	 * number the response map leaves out stays unclassified. An IOException from any batch ends
	 * the loop and reaches parse, while verdicts from earlier batches stay cached.
	 */
	private void blackOrWhitelistNewNumbers(DatabaseHelper db, ValidationServiceAccessor vsa, Set<String> allNumbers) throws IOException {
		List<String> numbersToProcess = Lists.newArrayList(allNumbers);
		while(!numbersToProcess.isEmpty()) {
			List<String> checkNumbers = numbersToProcess.subList(0, Math.min(30, numbersToProcess.size()));
			log.debug("api check="+checkNumbers);
			Map<String,Boolean> validateNumbers = vsa.getValidatorResponse(db.getContext(), checkNumbers);
			for(Map.Entry<String, Boolean> entry :validateNumbers.entrySet()) {
				String number = entry.getKey();
				boolean valid = entry.getValue();
				cacheNumber(db, number,valid);
			}
			// Clearing the subList view removes that slice from numbersToProcess, and that is what
			// ends the loop.
			checkNumbers.clear();
		}
	}


	/**
	 * Updates the in-memory list for the verdict and stores a row whose flag is the inverse of
	 * valid, which findNewNumbers reads back through isBlacklisted. A failed insert is only logged
	 * and tracked, and the in-memory entry stays.
	 */
	protected void cacheNumber(DatabaseHelper db, String number, boolean valid) {
		if(valid) {
			getWhitelist().add(number);
		} else {
			blackListedNumbers.put(number, number);
		}
		try {
			log.debug("caching "+valid+" ac="+number);
			Dao<PhonelistDao, String> phonelistDao = db.getPhonelistExceptionDao();
			phonelistDao.create(new PhonelistDao(number, !valid));
		} catch (SQLException e) {
			log.warn("Trouble caching number", e);
			AppTracker.trackException(db.getContext(), e, false);
		}
	}

	/**
	 * Removes duplicates, skips numbers already held in memory, and copies stored verdicts into
	 * the in-memory lists; only numbers with no stored row are returned.
	 */
	private Set<String> findNewNumbers(DatabaseHelper db, List<String> allNumbers) {
		Set<String> whiteListNumbers = getWhitelist();
		Set<String> newNumbers = Sets.newHashSet();
		Set<String> uniqueNumbers = Sets.newHashSet(allNumbers);
		for(String number : uniqueNumbers) {
			if(whiteListNumbers.contains(number)) continue;
			if(isBlacklisted(number)) continue;
			PhonelistDao phonelistDao = PhonelistDao.getByPhone(db, number);
			if(phonelistDao == null) {
				newNumbers.add(number);
			} else {
				if(!phonelistDao.isBlacklisted()) {
					whiteListNumbers.add(number);
				} else {
					blackListedNumbers.put(number, number);
				}
			}
		}
		return newNumbers;
	}

	public Optional<String> accessNumber() {
		return this.accessNumber;
	}

	public Optional<String> accessCode() {
		return this.accessCode;
	}

	/**
	 * Both parts are needed; a number without a code counts as not found.
	 */
	public boolean hasAccessCodes() {
		return accessNumber.isPresent() && accessCode().isPresent();
	}

	/**
	 * Drops every token that starts with http, up to the next whitespace, so digits in links are
	 * ignored. It then keeps each match with 4 to 20 digits after normalizeDigitsOnly strips
	 * punctuation, so "(303)" gives 303 and is dropped. The list keeps text order, which the
	 * search depends on.
	 */
	protected List<String> findAllNumbers(String message) {
		List<String> numbers = Lists.newLinkedList();

		message = message.replaceAll("http([^\\s]+)", "");
		Matcher m = findNumbersPattern.matcher(message);

		while(m.find()) {
			String number = PhoneNumberUtil.normalizeDigitsOnly(m.group());
			if(number.length() < 4 || number.length() > 20) continue;
			numbers.add(number);
		}
		return numbers;
	}

}
