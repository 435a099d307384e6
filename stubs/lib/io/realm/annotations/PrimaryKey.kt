// Stand-in for Realm Java's @PrimaryKey: marks the field that insert and insertOrUpdate match rows by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
