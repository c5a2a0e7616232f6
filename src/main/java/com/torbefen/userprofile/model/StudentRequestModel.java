/*
 * Holds a student's request data as a mutable bean: travel details, arrival location, document
 * images, privacy flags, visa status and four lists. Every field is private and reachable only
 * through a matching getter and setter pair, so callers fill an instance by calling setters in any
 * order and read values back through getters. No validation, defaults or conversion happen
 * anywhere, so each value comes back exactly as it was last set.
 */
package com.torbefen.userprofile.model;

import java.util.ArrayList;

/**
 * With no declared constructor, only the implicit no-argument one exists, so every field starts as
 * null until its setter runs.
 */
public class StudentRequestModel {

    /**
     * All scalar fields are plain Strings, so values such as years, months and flight numbers are
     * kept as text without parsing or format checks.
     */
    private String air_ticket;
    /**
     * Flag-like values such as this one and the two hide_profile fields are Strings, not booleans,
     * so any text, including empty or null, is stored unchanged.
     */
    private String visible;
    private String flight_number;
    private String university;
    private String hide_profile_from_mentor;
    private String travelling_year;
    private String arrival_country;
    private String departure_terminal;
    private String arrival_city;
    private String arrival_province;
    private String passport_img;
    private String visa_img;
    private String arrival_terminal;
    private String travelling_month;
    private String hide_profile_from_cotraveler;
    /**
     * The four list fields hold whatever list object the caller passes in, and start as null, not
     * empty.
     */
    private ArrayList<String> bookmarked_buddies;
    /**
     * Unlike the other lists, services holds boxed Integer values, which means an entry can itself
     * be null.
     */
    private ArrayList<Integer> services;
    private ArrayList<String> student_availability;
    private ArrayList<String> buddy_availability;
    private String visa_status;

    public String getAir_ticket() {
        return air_ticket;
    }

    public void setAir_ticket(String air_ticket) {
        this.air_ticket = air_ticket;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getFlight_number() {
        return flight_number;
    }

    public void setFlight_number(String flight_number) {
        this.flight_number = flight_number;
    }

    public String getUniversity() {
        return university;
    }

    public void setUniversity(String university) {
        this.university = university;
    }

    public String getHide_profile_from_mentor() {
        return hide_profile_from_mentor;
    }

    public void setHide_profile_from_mentor(String hide_profile_from_mentor) {
        this.hide_profile_from_mentor = hide_profile_from_mentor;
    }

    public String getTravelling_year() {
        return travelling_year;
    }

    public void setTravelling_year(String travelling_year) {
        this.travelling_year = travelling_year;
    }

    public String getArrival_country() {
        return arrival_country;
    }

    public void setArrival_country(String arrival_country) {
        this.arrival_country = arrival_country;
    }

    public String getDeparture_terminal() {
        return departure_terminal;
    }

    public void setDeparture_terminal(String departure_terminal) {
        this.departure_terminal = departure_terminal;
    }

    public String getArrival_city() {
        return arrival_city;
    }

    public void setArrival_city(String arrival_city) {
        this.arrival_city = arrival_city;
    }

    public String getArrival_province() {
        return arrival_province;
    }

    public void setArrival_province(String arrival_province) {
        this.arrival_province = arrival_province;
    }

    public String getPassport_img() {
        return passport_img;
    }

    public void setPassport_img(String passport_img) {
        this.passport_img = passport_img;
    }

    public String getVisa_img() {
        return visa_img;
    }

    public void setVisa_img(String visa_img) {
        this.visa_img = visa_img;
    }

    public String getArrival_terminal() {
        return arrival_terminal;
    }

    public void setArrival_terminal(String arrival_terminal) {
        this.arrival_terminal = arrival_terminal;
    }

    public String getTravelling_month() {
        return travelling_month;
    }

    public void setTravelling_month(String travelling_month) {
        this.travelling_month = travelling_month;
    }

    public String getHide_profile_from_cotraveler() {
        return hide_profile_from_cotraveler;
    }

    public void setHide_profile_from_cotraveler(String hide_profile_from_cotraveler) {
        this.hide_profile_from_cotraveler = hide_profile_from_cotraveler;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding to or removing from the result
     * changes this object's contents.
     */
    public ArrayList<String> getBookmarked_buddies() {
        return bookmarked_buddies;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here too.
     */
    public void setBookmarked_buddies(ArrayList<String> bookmarked_buddies) {
        this.bookmarked_buddies = bookmarked_buddies;
    }

    /**
     * Callers should check for null before iterating, since the list is null until setServices is
     * called.
     */
    public ArrayList<Integer> getServices() {
        return services;
    }

    public void setServices(ArrayList<Integer> services) {
        this.services = services;
    }

    public ArrayList<String> getStudent_availability() {
        return student_availability;
    }

    public void setStudent_availability(ArrayList<String> student_availability) {
        this.student_availability = student_availability;
    }

    public ArrayList<String> getBuddy_availability() {
        return buddy_availability;
    }

    public void setBuddy_availability(ArrayList<String> buddy_availability) {
        this.buddy_availability = buddy_availability;
    }

    public String getVisa_status() {
        return visa_status;
    }

    /**
     * Accepts any String or null and does no check against a set of allowed status values.
     */
    public void setVisa_status(String visa_status) {
        this.visa_status = visa_status;
    }
}
