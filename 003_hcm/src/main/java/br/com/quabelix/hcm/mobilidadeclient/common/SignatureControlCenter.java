/*
 * Signs a clocking event: its fields are joined with "|" in a fixed order, hashed with HMAC-SHA256
 * under a secret chosen by the event's signature version, and the hex digest is Base64-encoded.
 * The field order, the time format and the choice of collaborator identifier all change the
 * result, so any change breaks signatures already stored.
 */
package br.com.quabelix.hcm.mobilidadeclient.common;

import br.com.quabelix.hcm.mobilidadeclient.enumerations.EnSecrets;
import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.springframework.stereotype.Component;

@Component
public class SignatureControlCenter {


	public String generateSignature(ClockingEventEntity clockingEvent) {
		var dateEvent = clockingEvent.getDateEvent().format(DateTimeFormatter.ISO_LOCAL_DATE);
		// Nanos are dropped so 08:15:30.123 becomes "08:15:30"; ISO_LOCAL_TIME still prints
		// seconds, e.g. "08:15:00".
		var timeEvent = clockingEvent.getTimeEvent().withNano(0).format(DateTimeFormatter.ISO_LOCAL_TIME);

		var signature = new StringBuilder(dateEvent);
		signature.append("|" + timeEvent);
		signature.append("|" + getColabIdentifier(clockingEvent));
		signature.append("|" + clockingEvent.getEmployee().getExternalId());
		signature.append("|" + clockingEvent.getAppVersion());
		signature.append("|" + clockingEvent.getPlatform());
		signature.append("|" + clockingEvent.getUse());
		signature.append("|" + clockingEvent.getId());

		// The key comes from the version stored on the event, not from getVersion, so an event
		// keeps verifying under the secret it was signed with.
		byte[] key = EnSecrets.CLOCKING_EVENT_SIGNATURE_V1.getSecret(clockingEvent.getSignatureVersion()).getBytes();

		var hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key);
		var hmacSha256Hex = hmacUtils.hmacHex(signature.toString().getBytes());

		// The 32-byte MAC is 64 hex characters, and Base64 of those 64 bytes is 88 characters.
		return Base64.encodeBase64String(hmacSha256Hex.getBytes(StandardCharsets.UTF_8));
	}

	public int getVersion() {
		return EnSecrets.CLOCKING_EVENT_SIGNATURE_V1.getVersion();
	}

	private String getColabIdentifier(ClockingEventEntity clockingEvent) {
		// The PIS is used when present and not blank; otherwise the employee's CPF fills that slot
		// in the signed text.
		if (clockingEvent.getPis() == null || clockingEvent.getPis().isBlank()) {
			return clockingEvent.getEmployee().getCpfNumber();
		}
		return clockingEvent.getPis();
	}
}
