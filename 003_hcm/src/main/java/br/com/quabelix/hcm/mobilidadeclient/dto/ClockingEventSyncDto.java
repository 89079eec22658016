/*
 * Describes one clocking event for syncing. The event's date and time are separate LocalDate and
 * LocalTime values, with a time zone kept as its own string. It also holds identifiers for the
 * event, employee and company, the app platform and version, signature data, and syncronized,
 * online and use values. Setters fill it field by field, while equals, hashCode and toString each
 * cover all sixteen fields, so a new field must be added to all three. Part of the equality result
 * is decided by EmployeeIdDto, CompanyIdDto and SignatureInfoDto through their own equals.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import java.time.LocalDate;
import java.time.LocalTime;

public class ClockingEventSyncDto {
	/**
	 * Nothing here combines the date and time with timeZone; a caller that needs an instant must
	 * join the three itself.
	 */
	private LocalDate dateEvent;
	private LocalTime timeEvent;
	private String identifier;
	private String pis;
	private String platform;
	private String appVersion;
	private EmployeeIdDto employee;
	private CompanyIdDto company;
	/**
	 * Boxed Boolean, so null, true and false are three distinct states for equals and hashCode.
	 */
	private Boolean syncronized;
	/**
	 * Boxed Long, compared in equals with Long.equals. Two separately boxed 5L values therefore
	 * match, where == on the boxes might not.
	 */
	private Long use;
	/**
	 * Nested value whose own equals and hashCode feed into this class's equality and hash.
	 */
	private SignatureInfoDto signature;
	private Boolean online;
	private String origin;
	private String clietnOriginInfo;
	private String appointmentId;
	/**
	 * Kept as free text; nothing here checks it against a zone id format.
	 */
	private String timeZone;

	public LocalDate getDateEvent() {
		return this.dateEvent;
	}

	public LocalTime getTimeEvent() {
		return this.timeEvent;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public String getPis() {
		return this.pis;
	}

	public String getPlatform() {
		return this.platform;
	}

	public String getAppVersion() {
		return this.appVersion;
	}

	public EmployeeIdDto getEmployee() {
		return this.employee;
	}

	public CompanyIdDto getCompany() {
		return this.company;
	}

	public Boolean getSyncronized() {
		return this.syncronized;
	}

	public Long getUse() {
		return this.use;
	}

	public SignatureInfoDto getSignature() {
		return this.signature;
	}

	public Boolean getOnline() {
		return this.online;
	}

	public String getOrigin() {
		return this.origin;
	}

	public String getClietnOriginInfo() {
		return this.clietnOriginInfo;
	}

	public String getAppointmentId() {
		return this.appointmentId;
	}

	public String getTimeZone() {
		return this.timeZone;
	}

	public void setDateEvent(final LocalDate dateEvent) {
		this.dateEvent = dateEvent;
	}

	public void setTimeEvent(final LocalTime timeEvent) {
		this.timeEvent = timeEvent;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public void setPis(final String pis) {
		this.pis = pis;
	}

	public void setPlatform(final String platform) {
		this.platform = platform;
	}

	public void setAppVersion(final String appVersion) {
		this.appVersion = appVersion;
	}

	public void setEmployee(final EmployeeIdDto employee) {
		this.employee = employee;
	}

	public void setCompany(final CompanyIdDto company) {
		this.company = company;
	}

	public void setSyncronized(final Boolean syncronized) {
		this.syncronized = syncronized;
	}

	public void setUse(final Long use) {
		this.use = use;
	}

	public void setSignature(final SignatureInfoDto signature) {
		this.signature = signature;
	}

	public void setOnline(final Boolean online) {
		this.online = online;
	}

	public void setOrigin(final String origin) {
		this.origin = origin;
	}

	public void setClietnOriginInfo(final String clietnOriginInfo) {
		this.clietnOriginInfo = clietnOriginInfo;
	}

	public void setAppointmentId(final String appointmentId) {
		this.appointmentId = appointmentId;
	}

	public void setTimeZone(final String timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ClockingEventSyncDto)) {
			return false;
		}
		final ClockingEventSyncDto other = (ClockingEventSyncDto) o;
		// Asking the other object's canEqual lets a subclass that overrides it reject equality
		// with a plain instance, so a.equals(b) and b.equals(a) agree.
		if (!other.canEqual(this)) {
			return false;
		}
		final Object this$syncronized = this.getSyncronized();
		final Object other$syncronized = other.getSyncronized();
		syncronizedMatches: {
			if (this$syncronized == null) {
				if (other$syncronized == null) {
					break syncronizedMatches;
				}
			} else if (this$syncronized.equals(other$syncronized)) {
				break syncronizedMatches;
			}
			return false;
		}
		final Object this$use = this.getUse();
		final Object other$use = other.getUse();
		useMatches: {
			if (this$use == null) {
				if (other$use == null) {
					break useMatches;
				}
			} else if (this$use.equals(other$use)) {
				break useMatches;
			}
			return false;
		}
		final Object this$online = this.getOnline();
		final Object other$online = other.getOnline();
		onlineMatches: {
			if (this$online == null) {
				if (other$online == null) {
					break onlineMatches;
				}
			} else if (this$online.equals(other$online)) {
				break onlineMatches;
			}
			return false;
		}
		// LocalDate.equals compares the calendar date, so the same day built by two different
		// sources matches regardless of object identity.
		final Object this$dateEvent = this.getDateEvent();
		final Object other$dateEvent = other.getDateEvent();
		dateEventMatches: {
			if (this$dateEvent == null) {
				if (other$dateEvent == null) {
					break dateEventMatches;
				}
			} else if (this$dateEvent.equals(other$dateEvent)) {
				break dateEventMatches;
			}
			return false;
		}
		final Object this$timeEvent = this.getTimeEvent();
		final Object other$timeEvent = other.getTimeEvent();
		timeEventMatches: {
			if (this$timeEvent == null) {
				if (other$timeEvent == null) {
					break timeEventMatches;
				}
			} else if (this$timeEvent.equals(other$timeEvent)) {
				break timeEventMatches;
			}
			return false;
		}
		final Object this$identifier = this.getIdentifier();
		final Object other$identifier = other.getIdentifier();
		identifierMatches: {
			if (this$identifier == null) {
				if (other$identifier == null) {
					break identifierMatches;
				}
			} else if (this$identifier.equals(other$identifier)) {
				break identifierMatches;
			}
			return false;
		}
		final Object this$pis = this.getPis();
		final Object other$pis = other.getPis();
		pisMatches: {
			if (this$pis == null) {
				if (other$pis == null) {
					break pisMatches;
				}
			} else if (this$pis.equals(other$pis)) {
				break pisMatches;
			}
			return false;
		}
		final Object this$platform = this.getPlatform();
		final Object other$platform = other.getPlatform();
		platformMatches: {
			if (this$platform == null) {
				if (other$platform == null) {
					break platformMatches;
				}
			} else if (this$platform.equals(other$platform)) {
				break platformMatches;
			}
			return false;
		}
		final Object this$appVersion = this.getAppVersion();
		final Object other$appVersion = other.getAppVersion();
		appVersionMatches: {
			if (this$appVersion == null) {
				if (other$appVersion == null) {
					break appVersionMatches;
				}
			} else if (this$appVersion.equals(other$appVersion)) {
				break appVersionMatches;
			}
			return false;
		}
		// Delegates to EmployeeIdDto.equals, so that type decides what counts as the same
		// employee.
		final Object this$employee = this.getEmployee();
		final Object other$employee = other.getEmployee();
		employeeMatches: {
			if (this$employee == null) {
				if (other$employee == null) {
					break employeeMatches;
				}
			} else if (this$employee.equals(other$employee)) {
				break employeeMatches;
			}
			return false;
		}
		final Object this$company = this.getCompany();
		final Object other$company = other.getCompany();
		companyMatches: {
			if (this$company == null) {
				if (other$company == null) {
					break companyMatches;
				}
			} else if (this$company.equals(other$company)) {
				break companyMatches;
			}
			return false;
		}
		final Object this$signature = this.getSignature();
		final Object other$signature = other.getSignature();
		signatureMatches: {
			if (this$signature == null) {
				if (other$signature == null) {
					break signatureMatches;
				}
			} else if (this$signature.equals(other$signature)) {
				break signatureMatches;
			}
			return false;
		}
		final Object this$origin = this.getOrigin();
		final Object other$origin = other.getOrigin();
		originMatches: {
			if (this$origin == null) {
				if (other$origin == null) {
					break originMatches;
				}
			} else if (this$origin.equals(other$origin)) {
				break originMatches;
			}
			return false;
		}
		final Object this$clietnOriginInfo = this.getClietnOriginInfo();
		final Object other$clietnOriginInfo = other.getClietnOriginInfo();
		clietnOriginInfoMatches: {
			if (this$clietnOriginInfo == null) {
				if (other$clietnOriginInfo == null) {
					break clietnOriginInfoMatches;
				}
			} else if (this$clietnOriginInfo.equals(other$clietnOriginInfo)) {
				break clietnOriginInfoMatches;
			}
			return false;
		}
		final Object this$appointmentId = this.getAppointmentId();
		final Object other$appointmentId = other.getAppointmentId();
		appointmentIdMatches: {
			if (this$appointmentId == null) {
				if (other$appointmentId == null) {
					break appointmentIdMatches;
				}
			} else if (this$appointmentId.equals(other$appointmentId)) {
				break appointmentIdMatches;
			}
			return false;
		}
		final Object this$timeZone = this.getTimeZone();
		final Object other$timeZone = other.getTimeZone();
		if (this$timeZone == null) {
			if (other$timeZone == null) {
				return true;
			}
		} else if (this$timeZone.equals(other$timeZone)) {
			return true;
		}
		return false;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof ClockingEventSyncDto;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $syncronized = this.getSyncronized();
		// Boolean.hashCode gives 1231 for true and 1237 for false, so a null syncronized, counted
		// as 43, differs from both.
		result = result * 59 + (($syncronized == null) ? 43 : $syncronized.hashCode());
		final Object $use = this.getUse();
		// Long.hashCode XORs the high and low 32 bits, so a small value such as 7 hashes to 7.
		result = result * 59 + (($use == null) ? 43 : $use.hashCode());
		final Object $online = this.getOnline();
		result = result * 59 + (($online == null) ? 43 : $online.hashCode());
		final Object $dateEvent = this.getDateEvent();
		result = result * 59 + (($dateEvent == null) ? 43 : $dateEvent.hashCode());
		final Object $timeEvent = this.getTimeEvent();
		result = result * 59 + (($timeEvent == null) ? 43 : $timeEvent.hashCode());
		final Object $identifier = this.getIdentifier();
		result = result * 59 + (($identifier == null) ? 43 : $identifier.hashCode());
		final Object $pis = this.getPis();
		result = result * 59 + (($pis == null) ? 43 : $pis.hashCode());
		final Object $platform = this.getPlatform();
		result = result * 59 + (($platform == null) ? 43 : $platform.hashCode());
		final Object $appVersion = this.getAppVersion();
		result = result * 59 + (($appVersion == null) ? 43 : $appVersion.hashCode());
		final Object $employee = this.getEmployee();
		result = result * 59 + (($employee == null) ? 43 : $employee.hashCode());
		final Object $company = this.getCompany();
		result = result * 59 + (($company == null) ? 43 : $company.hashCode());
		final Object $signature = this.getSignature();
		result = result * 59 + (($signature == null) ? 43 : $signature.hashCode());
		final Object $origin = this.getOrigin();
		result = result * 59 + (($origin == null) ? 43 : $origin.hashCode());
		final Object $clietnOriginInfo = this.getClietnOriginInfo();
		result = result * 59 + (($clietnOriginInfo == null) ? 43 : $clietnOriginInfo.hashCode());
		final Object $appointmentId = this.getAppointmentId();
		result = result * 59 + (($appointmentId == null) ? 43 : $appointmentId.hashCode());
		final Object $timeZone = this.getTimeZone();
		result = result * 59 + (($timeZone == null) ? 43 : $timeZone.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ClockingEventSyncDto(dateEvent=" + this.getDateEvent() + ", timeEvent=" + this.getTimeEvent() + ", identifier=" + this.getIdentifier() + ", pis=" + this.getPis() + ", platform=" + this.getPlatform() + ", appVersion=" + this.getAppVersion() + ", employee=" + this.getEmployee() + ", company=" + this.getCompany() + ", syncronized=" + this.getSyncronized() + ", use=" + this.getUse() + ", signature=" + this.getSignature() + ", online=" + this.getOnline() + ", origin=" + this.getOrigin() + ", clietnOriginInfo=" + this.getClietnOriginInfo() + ", appointmentId=" + this.getAppointmentId() + ", timeZone=" + this.getTimeZone() + ")";
	}
}
