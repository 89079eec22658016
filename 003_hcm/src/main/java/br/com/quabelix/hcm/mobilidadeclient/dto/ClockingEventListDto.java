/*
 * Carries one clocking event as a list row: an id, a code, an employee name, a date-time kept as
 * text and a syncronized flag. It is built with the no-argument constructor and filled through the
 * setters. Equality and hashing cover all five fields, so two rows with the same contents are
 * interchangeable in sets and as map keys. toString prints every field.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

public class ClockingEventListDto {
  private String id;
  /**
   * Boxed Boolean, so it has three states, and for equals and hashCode null is a distinct value,
   * not the same as false.
   */
  private Boolean syncronized;
  private String code;
  private String employeeName;
  /**
   * Held as a String and never parsed here, so its format is whatever the producer sends.
   */
  private String clockingEventDateTime;

  public ClockingEventListDto() {
  }

  public String getId() {
    return this.id;
  }

  public Boolean getSyncronized() {
    return this.syncronized;
  }

  public String getCode() {
    return this.code;
  }

  public String getEmployeeName() {
    return this.employeeName;
  }

  public String getClockingEventDateTime() {
    return this.clockingEventDateTime;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public void setSyncronized(final Boolean syncronized) {
    this.syncronized = syncronized;
  }

  public void setCode(final String code) {
    this.code = code;
  }

  public void setEmployeeName(final String employeeName) {
    this.employeeName = employeeName;
  }

  public void setClockingEventDateTime(final String clockingEventDateTime) {
    this.clockingEventDateTime = clockingEventDateTime;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ClockingEventListDto)) {
      return false;
    }
    final ClockingEventListDto other = (ClockingEventListDto) o;
    // The other object's canEqual is asked, not this one's, so a subclass that overrides canEqual
    // can refuse equality with a plain instance and keep equals symmetric.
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
    final Object this$code = this.getCode();
    final Object other$code = other.getCode();
    codeMatches: {
      if (this$code == null) {
        if (other$code == null) {
          break codeMatches;
        }
      } else if (this$code.equals(other$code)) {
        break codeMatches;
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
    final Object this$clockingEventDateTime = this.getClockingEventDateTime();
    final Object other$clockingEventDateTime = other.getClockingEventDateTime();
    if (this$clockingEventDateTime == null) {
      if (other$clockingEventDateTime == null) {
        return true;
      }
    } else if (this$clockingEventDateTime.equals(other$clockingEventDateTime)) {
      return true;
    }
    return false;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof ClockingEventListDto;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $syncronized = this.getSyncronized();
    result = result * 59 + (($syncronized == null) ? 43 : $syncronized.hashCode());
    final Object $id = this.getId();
    result = result * 59 + (($id == null) ? 43 : $id.hashCode());
    final Object $code = this.getCode();
    result = result * 59 + (($code == null) ? 43 : $code.hashCode());
    final Object $employeeName = this.getEmployeeName();
    result = result * 59 + (($employeeName == null) ? 43 : $employeeName.hashCode());
    final Object $clockingEventDateTime = this.getClockingEventDateTime();
    result = result * 59 + (($clockingEventDateTime == null) ? 43 : $clockingEventDateTime.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "ClockingEventListDto(id=" + this.getId() + ", syncronized=" + this.getSyncronized() + ", code=" + this.getCode() + ", employeeName=" + this.getEmployeeName() + ", clockingEventDateTime=" + this.getClockingEventDateTime() + ")";
  }
}
