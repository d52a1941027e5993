/*
 * Builds immutable-style ad targeting requests: a nested Builder collects an optional gender, an
 * optional birthday and any number of keywords, and build() hands itself to the AdRequest
 * constructor, which copies those fields. Readers then use the getters, and keywords come back as
 * a fresh set.
 */
package com.braneria.sdk.core;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Only the Builder path fills the fields, so a request built that way always has a non-null
 * keyword set, possibly empty.
 */
class AdRequest {
    public static enum Gender {
        MALE, FEMALE
    };
    
    private Gender gender;
    private Date birthday;
    private Set<String> keywords;
    
    private AdRequest() {
    }
    
    public AdRequest(Builder builder) {
        gender = builder.gender;
        birthday = builder.birthday;
        keywords = builder.keywords;
    }
    
    public Date getBirthday() {
        return birthday;
    }
    
    public Gender getGender() {
        return gender;
    }
    
    /**
     * Returns a new HashSet each call, so callers adding or removing entries leave the stored
     * keywords untouched.
     */
    public Set<String> getKeywords() {
        return new HashSet<String>(keywords);
    }

    public static class Builder {
        private Gender gender;
        private Date birthday;
        /**
         * Starts empty rather than null so build() with no keywords still yields a usable set;
         * being a Set, repeated keywords are kept once.
         */
        private Set<String> keywords = new HashSet<String>();
        
        public Builder addGender(Gender gender) {
            this.gender = gender;
            return this;
        }
        
        public Builder addBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }
        
        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }
        
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
