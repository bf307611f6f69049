/*
 * Two-constant enum selecting between a lessons and a travel dashboard.
 */
package app.dashboard

enum class DashboardType { LESSONS, TRAVEL }
