/*
 * Describes one employee as an id, a name, a pis value and a BiometricStatusType, filled through
 * setters. Equality, hashing and toString cover those four fields. EmployeeListResponseDto uses
 * this class as its element type.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import br.com.quabelix.hcm.mobilidadeclient.enumerations.BiometricStatusType;

public class EmployeeDto {

	private String id;
	private String employeeName;
	private String pis;
	private BiometricStatusType biometricStatus;

	public String getId() {
		return this.id;
	}

	public String getEmployeeName() {
		return this.employeeName;
	}

	public String getPis() {
		return this.pis;
	}

	public BiometricStatusType getBiometricStatus() {
		return this.biometricStatus;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setEmployeeName(final String employeeName) {
		this.employeeName = employeeName;
	}

	public void setPis(final String pis) {
		this.pis = pis;
	}

	public void setBiometricStatus(final BiometricStatusType biometricStatus) {
		this.biometricStatus = biometricStatus;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof EmployeeDto)) {
			return false;
		}
		final EmployeeDto other = (EmployeeDto) o;
		// Calling canEqual on the other object lets a subclass that overrides it decline equality
		// with a plain EmployeeDto, so the relation stays symmetric.
		if (!other.canEqual(this)) {
			return false;
		}
		final Object this$id = this.getId();
		final Object other$id = other.getId();
		idMatches: {
			if (this$id == null) {
				if (other$id == null) {
					break idMatches;
				}
			} else if (this$id.equals(other$id)) {
				break idMatches;
			}
			return false;
		}
		final Object this$employeeName = this.getEmployeeName();
		final Object other$employeeName = other.getEmployeeName();
		employeeNameMatches: {
			if (this$employeeName == null) {
				if (other$employeeName == null) {
					break employeeNameMatches;
				}
			} else if (this$employeeName.equals(other$employeeName)) {
				break employeeNameMatches;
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
		final Object this$biometricStatus = this.getBiometricStatus();
		final Object other$biometricStatus = other.getBiometricStatus();
		if (this$biometricStatus == null) {
			if (other$biometricStatus == null) {
				return true;
			}
		} else if (this$biometricStatus.equals(other$biometricStatus)) {
			return true;
		}
		return false;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof EmployeeDto;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $id = this.getId();
		result = result * 59 + (($id == null) ? 43 : $id.hashCode());
		final Object $employeeName = this.getEmployeeName();
		result = result * 59 + (($employeeName == null) ? 43 : $employeeName.hashCode());
		final Object $pis = this.getPis();
		result = result * 59 + (($pis == null) ? 43 : $pis.hashCode());
		final Object $biometricStatus = this.getBiometricStatus();
		result = result * 59 + (($biometricStatus == null) ? 43 : $biometricStatus.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "EmployeeDto(id=" + this.getId() + ", employeeName=" + this.getEmployeeName() + ", pis=" + this.getPis() + ", biometricStatus=" + this.getBiometricStatus() + ")";
	}	
}
