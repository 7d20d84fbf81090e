/*
 * Holds the state behind the app's screens for one business. Profile, targets, categories, roadmap
 * phase labels, sign-in and session flags, and license status live in StateFlows backed by one
 * SharedPreferences file. Transactions, milestones, weekly journals and chat history come from
 * BusinessRepository as StateFlows collected in viewModelScope. Most mutators write
 * SharedPreferences first and then set the matching flow, so the stored and in-memory values
 * agree; database writes run on Dispatchers.IO and reach the UI only when the repository flows
 * re-emit. The calculators read a transaction list plus the current profile, and their results
 * feed the advisor prompt and the exports, which write cache files and share them through
 * FileProvider.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.data.api.Content
import com.example.data.api.GenerateContentRequest
import com.example.data.api.Part
import com.example.data.api.RetrofitClient
import com.example.data.local.AppDatabase
import com.example.data.model.BusinessProfile
import com.example.data.model.ChatHistory
import com.example.data.model.Milestone
import com.example.data.model.RoadmapPhaseInfo
import com.example.data.model.RoadmapTemplateType
import com.example.data.model.Transaction
import com.example.data.model.WeeklyJournal
import com.example.data.repository.BusinessRepository
import com.example.data.security.LicenseManager
import com.example.data.security.LicenseStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray
import org.json.JSONObject

/**
 * AndroidViewModel lets this class reach the Application for preferences, the database and the
 * license manager without holding an Activity. Kotlin initializes properties top to bottom, so
 * sharedPrefs must stay declared above every flow whose initial value reads it, and licenseManager
 * must stay above _licenseStatus.
 */
class BusinessViewModel(application: Application) : AndroidViewModel(application) {

    // -------------------------------------------
    // UI States (AI Loading, Keys)
    // -------------------------------------------
    private val _isAiLoading = MutableStateFlow(false)
    /**
     * True from just after the user message is stored until the finally block of sendChatMessage,
     * on both the online and offline paths. It is set from the IO coroutine, which a
     * MutableStateFlow allows.
     */
    val isAiLoading: StateFlow<Boolean> = _isAiLoading.asStateFlow()

    /**
     * Runtime Gemini key, held only in memory; setKeyOverride is the only writer shown, so each
     * new instance starts empty and apiKey falls back to the build-time key. Any non-blank value
     * here takes precedence over BuildConfig.
     */
    private val _geminiApiKeyOverride = MutableStateFlow("")
    val geminiApiKeyOverride: StateFlow<String> = _geminiApiKeyOverride.asStateFlow()

    // -------------------------------------------
    // License / Module Activation State
    // -------------------------------------------
    private val sharedPrefs = application.getSharedPreferences("wealthmind_prefs", Context.MODE_PRIVATE)

    /** LicenseManager: device activation system */
    val licenseManager = LicenseManager(application)

    /**
     * Captured once at construction and not linked to LicenseManager afterwards, so every path
     * that changes activation calls refreshLicenseStatus to re-read it.
     */
    private val _licenseStatus = MutableStateFlow(licenseManager.checkLicenseStatus())
    val licenseStatus: StateFlow<LicenseStatus> = _licenseStatus.asStateFlow()

    /** Force-refresh the license status (e.g. after activation or revocation). */
    fun refreshLicenseStatus() {
        _licenseStatus.value = licenseManager.checkLicenseStatus()
    }

    /**
     * Activate this device with the buyer's license key.
     * On success, refreshes the license status and updates the business profile names.
     */
    fun activateWithKey(key: String, buyerName: String, businessName: String, callback: (Result<Unit>) -> Unit) {
        // The license call runs synchronously on the caller's thread. Only a successful result
        // refreshes the status and touches the profile, and the callback receives the same Result
        // in both cases.
        val result = licenseManager.activateDevice(key, buyerName, businessName)
        if (result.isSuccess) {
            refreshLicenseStatus()
            // Also update the business profile with this buyer's info
            val bn = businessName.trim().ifBlank { _businessProfile.value.businessName }
            val on = buyerName.trim().ifBlank { _businessProfile.value.ownerName }
            // updateBusinessProfile applies its own trimming and defaults again and rewrites every
            // profile key in SharedPreferences, including the revenue and savings targets, even
            // though their values here are unchanged.
            updateBusinessProfile(
                businessName = bn,
                ownerName = on,
                country = _businessProfile.value.country,
                city = _businessProfile.value.city,
                currencyCode = _businessProfile.value.currencyCode,
                currencySymbol = _businessProfile.value.currencySymbol,
                definiteChiefAim = _businessProfile.value.definiteChiefAim,
                payYourselfFirstPercent = _businessProfile.value.payYourselfFirstPercent,
                revenueTarget = _businessProfile.value.monthlyRevenueTarget,
                savingsTarget = _businessProfile.value.monthlySavingsTarget
            )
        }
        callback(result)
    }

    /**
     * Seller Direct Activation — activates this device using the seller PIN.
     */
    fun sellerDirectActivate(sellerPin: String, buyerName: String, businessName: String, callback: (Result<String>) -> Unit) {
        // Same sequence as activateWithKey, but authorised by the seller PIN. The success value is
        // a String from LicenseManager that is handed to the callback untouched.
        val result = licenseManager.sellerDirectActivate(sellerPin, buyerName, businessName)
        if (result.isSuccess) {
            refreshLicenseStatus()
            // Update the business profile names
            val bn = businessName.trim().ifBlank { _businessProfile.value.businessName }
            val on = buyerName.trim().ifBlank { _businessProfile.value.ownerName }
            updateBusinessProfile(
                businessName = bn,
                ownerName = on,
                country = _businessProfile.value.country,
                city = _businessProfile.value.city,
                currencyCode = _businessProfile.value.currencyCode,
                currencySymbol = _businessProfile.value.currencySymbol,
                definiteChiefAim = _businessProfile.value.definiteChiefAim,
                payYourselfFirstPercent = _businessProfile.value.payYourselfFirstPercent,
                revenueTarget = _businessProfile.value.monthlyRevenueTarget,
                savingsTarget = _businessProfile.value.monthlySavingsTarget
            )
        }
        callback(result)
    }

    /**
     * Seller Shortcut — generate a buyer license key for the given device.
     */
    fun generateLicenseKeyForBuyer(deviceId: String, buyerName: String): String {
        // Performs no PIN check itself and returns whatever LicenseManager derives from the device
        // ID and buyer name.
        return licenseManager.generateLicenseKey(deviceId, buyerName)
    }

    /**
     * Verify the seller PIN before allowing key generation.
     */
    fun verifySellerPin(pin: String): Boolean = licenseManager.verifySellerPin(pin)

    /**
     * Change the seller PIN.
     */
    fun updateSellerPin(oldPin: String, newPin: String): Result<Unit> = 
        licenseManager.updateSellerPin(oldPin, newPin)

    /**
     * Revoke THIS device's license. Requires the seller PIN as authorization.
     */
    fun revokeDeviceLicense(sellerPin: String): Result<Unit> {
        // The status is re-read only on success, so a failed revoke leaves licenseStatus as it
        // was.
        val result = licenseManager.revokeLicense(sellerPin)
        if (result.isSuccess) {
            refreshLicenseStatus()
        }
        return result
    }

    /** The hardware device ID for this phone */
    val hardwareDeviceId: String get() = licenseManager.currentDeviceId

    // -------------------------------------------
    // Business Profile State (Single Source of Truth)
    // -------------------------------------------
    private val _businessProfile = MutableStateFlow(loadBusinessProfileFromPrefs())
    /**
     * The single in-memory copy of the profile. updateBusinessProfile, the pillar methods, the
     * target setters and resetIdentity replace it with a copied value and never mutate it in
     * place.
     */
    val businessProfile: StateFlow<BusinessProfile> = _businessProfile.asStateFlow()

    /**
     * Custom category names are stored as a JSON array string. An absent, blank or unparsable
     * value yields an empty list.
     */
    private val _incomeCategories =
        MutableStateFlow(loadStringListFromPrefs("custom_income_categories_json"))
    val incomeCategories: StateFlow<List<String>> = _incomeCategories.asStateFlow()

    private val _expenseCategories =
        MutableStateFlow(loadStringListFromPrefs("custom_expense_categories_json"))
    val expenseCategories: StateFlow<List<String>> = _expenseCategories.asStateFlow()

    // 4-phase roadmap labels (customisable)
    private val _roadmapPhases = MutableStateFlow(loadRoadmapPhasesFromPrefs())
    /**
     * Always holds exactly the phases defined by defaultRoadmapPhases, with stored titles and
     * focus texts overriding the defaults per phase.
     */
    val roadmapPhases: StateFlow<List<RoadmapPhaseInfo>> = _roadmapPhases.asStateFlow()

    // -------------------------------------------
    // Authentication State (Google Sign-In & Biometric)
    // -------------------------------------------
    private val _isGoogleAuthenticated = MutableStateFlow(sharedPrefs.getBoolean("is_authenticated", false))
    val isGoogleAuthenticated: StateFlow<Boolean> = _isGoogleAuthenticated.asStateFlow()

    private val _googleAccountName = MutableStateFlow(sharedPrefs.getString("auth_name", "") ?: "")
    val googleAccountName: StateFlow<String> = _googleAccountName.asStateFlow()

    private val _googleAccountEmail = MutableStateFlow(sharedPrefs.getString("auth_email", "") ?: "")
    val googleAccountEmail: StateFlow<String> = _googleAccountEmail.asStateFlow()

    /**
     * The ID token is stored in the same preferences file under auth_id_token and mirrored here;
     * signOutFromGoogle and resetIdentity blank it.
     */
    private val _googleIdToken = MutableStateFlow(sharedPrefs.getString("auth_id_token", "") ?: "")
    val googleIdToken: StateFlow<String> = _googleIdToken.asStateFlow()

    private val _isBiometricEnabled = MutableStateFlow(sharedPrefs.getBoolean("is_biometric_enabled", false))
    val isBiometricEnabled: StateFlow<Boolean> = _isBiometricEnabled.asStateFlow()

    private val _biometricOwnerName = MutableStateFlow(sharedPrefs.getString("biometric_owner_name", "") ?: "")
    val biometricOwnerName: StateFlow<String> = _biometricOwnerName.asStateFlow()

    private val _biometricOwnerEmail = MutableStateFlow(sharedPrefs.getString("biometric_owner_email", "") ?: "")
    val biometricOwnerEmail: StateFlow<String> = _biometricOwnerEmail.asStateFlow()

    /**
     * Registered is true when any of three stored flags is true, so either sign-in method alone
     * counts. checkRegisteredStatus later recomputes it from the other two flags.
     */
    private val _isUserRegistered = MutableStateFlow(
        sharedPrefs.getBoolean("is_registered", false) ||
        sharedPrefs.getBoolean("is_authenticated", false) ||
        sharedPrefs.getBoolean("is_biometric_enabled", false)
    )
    val isUserRegistered: StateFlow<Boolean> = _isUserRegistered.asStateFlow()

    /**
     * Never persisted, so every new instance starts locked. Only signInWithGoogle, enrollBiometric
     * and unlockSession set it to true.
     */
    private val _isSessionUnlocked = MutableStateFlow(false)
    val isSessionUnlocked: StateFlow<Boolean> = _isSessionUnlocked.asStateFlow()

    // -------------------------------------------
    // Wealth Targets (SharedPreferences based)
    // -------------------------------------------
    private val _savingsTarget = MutableStateFlow(sharedPrefs.getFloat("monthly_savings_target", 1000000f).toDouble())
    /**
     * Mirrors profile.monthlySavingsTarget and shares its preference key and its 1,000,000 default
     * with loadBusinessProfileFromPrefs, so both read the same number. The value is stored as a
     * Float, so 16,777,217 reads back after a restart as 16,777,216.
     */
    val savingsTarget: StateFlow<Double> = _savingsTarget.asStateFlow()

    private val _revenueTarget = MutableStateFlow(sharedPrefs.getFloat("monthly_revenue_target", 2000000f).toDouble())
    /**
     * Mirrors profile.monthlyRevenueTarget through the same preference key, with the same
     * 2,000,000 default and Float storage.
     */
    val revenueTarget: StateFlow<Double> = _revenueTarget.asStateFlow()

    // -------------------------------------------
    // Wealth Principles Engines
    // -------------------------------------------
    // Principles from Think and Grow Rich and The Richest Man in Babylon
    private val tagrPrinciples = listOf(
        WealthPrinciple(
            "Burning Desire",
            "The starting point of all achievement. You must maintain a white-hot obsession to construct your enterprise, making generational wealth a reality.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "Faith",
            "Believing and visualizing the literal attainment of your Definite Chief Aim. Every contract and platform rollout represents a solid stone in your foundation.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "Autosuggestion",
            "The medium for influencing the subconscious mind. Direct and command your daily thoughts and actions to support funding business growth and preserving cash flow.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "Specialized Knowledge",
            "Your specialized industry expertise represents your core leverage point. Systematize this knowledge to scale commercial applications efficiently.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "Imagination",
            "The workshop of the mind. Conceptualize how your products and services solve high-paying, recurring customer problems in your marketplace.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "Organized Planning",
            "The crystallization of desire into definite action. Adhere strictly to the phased schedule: build cash flow in Phase 1 before scaling architecture in Phase 2.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "Decision",
            "The mastery of procrastination. Make prompt, firm commitments to target major expansion markets and close cooperative joint ventures.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "Persistence",
            "The sustained effort required to induce faith. Treat any operational delays or market drawdowns as indicators to double down on execution.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "The Mastermind",
            "Coordination of effort in a spirit of harmony. Direct your alignment with key contributors and partners as your core mastermind alliance.",
            "Think and Grow Rich"
        ),
        WealthPrinciple(
            "The Subconscious Mind",
            "The connecting link to creative expression. Feed your mind thoughts of cash flow stability and systemic execution, never fears of capital loss.",
            "Think and Grow Rich"
        )
    )

    /**
     * Seven entries. getDailyRmibLaw indexes them by day of year, so the size of this list sets
     * the length of the rotation.
     */
    private val rmibLaws = listOf(
        WealthPrinciple(
            "Pay Yourself First",
            "Minimum 10% of every single unit of revenue that enters must be routed directly into investments or capital reserves first before any operational bill claims it.",
            "The Richest Man in Babylon"
        ),
        WealthPrinciple(
            "Control Your Expenditures",
            "Enforce strict lifestyle controls. Cap personal necessities to 70% or less of total income, dedicating at least 20% to productive capital investments.",
            "The Richest Man in Babylon"
        ),
        WealthPrinciple(
            "Make Thy Gold Multiply",
            "Put idle reserves to work. Keep capital active by investing in secure, productive assets that yield compounding returns over time.",
            "The Richest Man in Babylon"
        ),
        WealthPrinciple(
            "Guard Thy Treasures From Loss",
            "Strictly preserve capital. Never overleverage financial accounts or transfer operating capital to unverified volatile speculation.",
            "The Richest Man in Babylon"
        ),
        WealthPrinciple(
            "Make of Thy Dwelling a Profitable Investment",
            "Establish a stable asset base. Owning operating properties or logistics assets reduces costs and builds tangible physical collateral.",
            "The Richest Man in Babylon"
        ),
        WealthPrinciple(
            "Insure a Future Income",
            "Convert offerings to secure recurring revenue. Build subscription cash flows to protect family lineage against future volatility.",
            "The Richest Man in Babylon"
        ),
        WealthPrinciple(
            "Increase Thy Ability to Earn",
            "Invest in specialized skills, tooling, and operational masterclasses. Elevating your capacities leverages your contract potential tenfold.",
            "The Richest Man in Babylon"
        )
    )

    /**
     * Picks one of the ten principles by day of year modulo the list size. For example, day 45
     * gives index 5, "Organized Planning", and day 10 gives index 0. It then replaces the exact,
     * case-sensitive phrase "your enterprise" with the current business name. Only the first entry
     * contains that phrase, so on other days the text is returned unchanged. copy keeps the shared
     * list intact.
     */
    fun getDailyTagrPrinciple(): WealthPrinciple {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val idx = day % tagrPrinciples.size
        val base = tagrPrinciples[idx]
        val currentBusiness = _businessProfile.value.businessName
        return base.copy(description = base.description.replace("your enterprise", currentBusiness))
    }

    /**
     * Same day-of-year rotation over the seven laws, with no text substitution. For example, day
     * 45 gives 45 % 7 = 3, "Guard Thy Treasures From Loss". DAY_OF_YEAR restarts at 1 each year,
     * so the rotation starts again at index 1.
     */
    fun getDailyRmibLaw(): WealthPrinciple {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val idx = day % rmibLaws.size
        return rmibLaws[idx]
    }

    // -------------------------------------------
    // System API keys and local persistence
    // -------------------------------------------
    // Database and repository
    private val database = AppDatabase.getDatabase(application, viewModelScope)
    /**
     * The repository wraps the DAO of this database instance, and its flows feed the four
     * StateFlows below.
     */
    private val repository = BusinessRepository(database.appDao())

    /**
     * WhileSubscribed(5000) keeps collecting for five seconds after the last collector leaves, and
     * each flow starts as an empty list. Code that reads .value, such as sendChatMessage and the
     * backup exports, gets the most recently collected snapshot.
     */
    val transactions: StateFlow<List<Transaction>> = repository.allTransactions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val milestones: StateFlow<List<Milestone>> = repository.allMilestones
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val weeklyJournals: StateFlow<List<WeeklyJournal>> = repository.allWeeklyJournals
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val chatHistory: StateFlow<List<ChatHistory>> = repository.allChatHistory
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Sets the runtime key read by apiKey; a blank string brings back the BuildConfig key on the
     * next request.
     */
    fun setKeyOverride(key: String) {
        _geminiApiKeyOverride.value = key
    }

    // -------------------------------------------
    // Core financial metrics calculators
    // -------------------------------------------
    fun getFinancialStats(txList: List<Transaction>): FinancialStats {
        // Sums cover only transactions whose type is exactly "INCOME" or "EXPENSE", so other
        // strings, including lowercase ones, count in neither total. For example, income 1,000 and
        // expenses 700 give a savings rate of 30.
        val income = txList.filter { it.type == "INCOME" }.sumOf { it.amount }
        val expenses = txList.filter { it.type == "EXPENSE" }.sumOf { it.amount }
        
        // Income of zero or less yields 0 instead of a division by zero. A loss gives a negative
        // rate here, for example income 500 and expenses 800 give -60, which the return then
        // floors to 0.
        val savingsRate = if (income > 0) ((income - expenses) / income) * 100.0 else 0.0
        
        // Let's tally our "Pay Yourself First" investment contributions
        val investments = txList.filter {
            isWealthAllocationTransaction(it)
        }.sumOf { it.amount }

        // The investment share counts whichever transactions isWealthAllocationTransaction
        // accepts, whatever their type. For example, 150 of 1,000 income is 15, which is compliant
        // against a 10 percent target, while 90 would not be.
        val pyfRatio = if (income > 0) (investments / income) * 100.0 else 0.0
        val targetPercent = _businessProfile.value.payYourselfFirstPercent
        val compliant = pyfRatio >= targetPercent
        
        // Net worth progress: total income minus total expenses
        val netWorth = income - expenses

        // netWorth is not floored, so income 500 and expenses 800 return -300 alongside a savings
        // rate of 0. The currency code comes from the profile at call time, not from the
        // transactions.
        return FinancialStats(
            income,
            expenses,
            savingsRate.coerceAtLeast(0.0),
            investments,
            pyfRatio,
            compliant,
            netWorth,
            _businessProfile.value.currencyCode
        )
    }

    // -------------------------------------------
    // Actions: Transactions
    // -------------------------------------------
    fun logTransaction(
        type: String,
        amount: Double,
        category: String,
        description: String,
        definitePurpose: String
    ) {
        // A blank category becomes a general one chosen by the exact type string. Any other type,
        // including lowercase "income", gets "General Expense".
        val cleanCategory = category.trim().ifBlank {
            if (type == "INCOME") "General Income" else "General Expense"
        }
        // The category is registered before the insert, so it is in the list at once.
        // addCustomCategory ignores duplicates regardless of case, and its Boolean result is
        // discarded here. That method compares the type without regard to case, unlike the default
        // above.
        addCustomCategory(type = type, name = cleanCategory)
        // The insert runs on Dispatchers.IO and this method returns at once. The row reaches
        // transactions only when the repository flow re-emits, and getMonthlyTargetStats buckets
        // it by the timestamp taken inside the coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            repository.insertTransaction(
                Transaction(
                    type = type,
                    amount = amount,
                    category = cleanCategory,
                    description = description,
                    definitePurpose = definitePurpose,
                    timestamp = System.currentTimeMillis()
                )
            )
        }
    }

    fun removeTransaction(transaction: Transaction) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteTransaction(transaction)
        }
    }

    // -------------------------------------------
    // Actions: Milestones
    // -------------------------------------------
    fun toggleMilestoneCompleted(milestone: Milestone) {
        // Flips completion based on the object passed in, not a fresh read. Completing stamps
        // completedAt with the current time, and reopening clears it to null.
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateMilestone(
                milestone.copy(
                    isCompleted = !milestone.isCompleted,
                    completedAt = if (!milestone.isCompleted) System.currentTimeMillis() else null
                )
            )
        }
    }

    /**
     * Inserts an incomplete milestone with the values exactly as given; unlike updateMilestone, it
     * does no trimming and no blank checks.
     */
    fun addNewMilestone(
        phase: Int,
        title: String,
        description: String,
        targetPillar: String
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.insertMilestone(
                Milestone(
                    phase = phase,
                    title = title,
                    description = description,
                    targetPillar = targetPillar,
                    isCompleted = false
                )
            )
        }
    }

    fun updateMilestone(
        milestone: Milestone,
        phase: Int,
        title: String,
        description: String,
        targetPillar: String
    ) {
        // A blank title aborts the whole edit and leaves the stored milestone unchanged. The other
        // text fields are trimmed, and a blank pillar becomes "General".
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateMilestone(
                milestone.copy(
                    phase = phase,
                    title = cleanTitle,
                    description = description.trim(),
                    targetPillar = targetPillar.trim().ifBlank { "General" }
                )
            )
        }
    }

    // -------------------------------------------
    // Actions: Weekly Accountability
    // -------------------------------------------
    fun logWeeklyJournal(executedThisWeek: String, blockedBy: String) {
        // Each call inserts a new entry stamped with the current time; nothing here merges entries
        // for the same week.
        viewModelScope.launch(Dispatchers.IO) {
            repository.insertWeeklyJournal(
                WeeklyJournal(
                    executedThisWeek = executedThisWeek,
                    blockedBy = blockedBy,
                    timestamp = System.currentTimeMillis()
                )
            )
        }
    }

    // -------------------------------------------
    // AI Advisor Engine Integration
    // -------------------------------------------
    private val apiKey: String
        get() {
            // Resolved on every access. A non-blank runtime override wins; otherwise the
            // build-time key is used unless it is blank or equals the literal "MY_GEMINI_API_KEY".
            // Failing both, the empty result sends sendChatMessage down the offline path.
            val override = _geminiApiKeyOverride.value
            if (override.isNotBlank()) return override
            
            // Build-time API key placeholder
            val defaultKey = BuildConfig.GEMINI_API_KEY
            if (defaultKey.isNotBlank() && defaultKey != "MY_GEMINI_API_KEY") {
                return defaultKey
            }
            return ""
        }

    fun clearChatHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.clearChatHistory()
        }
    }

    fun sendChatMessage(messageText: String) {
        // Blank input returns before anything is stored or the loading flag changes.
        if (messageText.isBlank()) return
        
        viewModelScope.launch(Dispatchers.IO) {
            // Earlier turns are read before the new message is stored, so it is sent once, last.
            val previousHistory = chatHistory.value.takeLast(10)
            // Push user message to DB
            repository.insertChatHistory(
                ChatHistory(
                    role = "user",
                    message = messageText
                )
            )

            // The user message is already stored when the flag goes up. The try/finally below
            // resets the flag even if a repository call outside the inner catch throws.
            _isAiLoading.value = true
            try {
                // Snapshots of the collected flows taken at send time. The prompt's stats and
                // milestone counts reflect these values, not rows inserted afterwards.
                val currentTrans = transactions.value
                val currentMilestones = milestones.value
                val stats = getFinancialStats(currentTrans)
                val completedCount = currentMilestones.count { it.isCompleted }
                val totalCount = currentMilestones.size
                // The day's principles are built into the prompt, so the same question asked on
                // different days gets different grounding text.
                val dailyTagr = getDailyTagrPrinciple()
                val dailyRmib = getDailyRmibLaw()
                val profile = _businessProfile.value

                // Rebuilt for every message from the current profile and stats. Totals are
                // inserted as raw Doubles, for example 1500000.0, while rates use one decimal in
                // the default locale. trimIndent drops the blank first and last lines, and the
                // text has no common indent to strip.
                val systemInstruction = """
You are DiraPesa — the high-level executive financial and strategy advisor embedded in a mobile enterprise app for ${profile.ownerName}, the leader building ${profile.businessName} based in ${profile.city}, ${profile.country}.

Owner & Business Profile:
- Founder/Owner: ${profile.ownerName}
- Enterprise Name: ${profile.businessName}
- Operational Base: ${profile.city}, ${profile.country}
- Currency: ${profile.currencyCode}
- Definite Chief Aim: "${profile.definiteChiefAim}"
- Active Business Pillars & Departments: ${profile.pillars.joinToString(", ")}
- Pay Yourself First Target: ${profile.payYourselfFirstPercent}% of revenue into Investments

Your Role:
1. EXECUTIVE STRATEGY COACH: Hold the founder strictly accountable to their Definite Chief Aim and active pillars. Provide razor-sharp, actionable corporate counsel.
2. TREASURY & FINANCIAL AUDITOR: Enforce financial discipline (Pay Yourself First [minimum ${profile.payYourselfFirstPercent}% into Investments], overhead controls, healthy savings buffer).
3. WEALTH PRINCIPLES ENGINE: Ground counsel in the timeless laws of Think and Grow Rich and The Richest Man in Babylon.

Response Tone:
- Sharp, honest, executive, and direct. No fluff, no generic motivational cheerleading.
- If they are violating the Pay Yourself First target (${profile.payYourselfFirstPercent}%), challenge them on capital preservation.
- Tailor feedback specifically to ${profile.businessName}, ${profile.city}, and their active pillars.

Real-time Enterprise Snapshot:
- Operating Currency: ${profile.currencyCode}
- Total Revenue/Income: ${stats.totalIncome} ${profile.currencyCode}
- Total Expenses: ${stats.totalExpenses} ${profile.currencyCode}
- Savings Rate: ${"%.1f".format(stats.savingsRate)}%
- Pay Yourself First (Investment ratio): ${"%.1f".format(stats.pyfRatio)}% (Target: ${profile.payYourselfFirstPercent}% | Status: ${pyfComplianceText(stats.isPyfCompliant, profile.payYourselfFirstPercent)})
- Milestones Completed: $completedCount of $totalCount milestones.
- Today's Principle of Think and Grow Rich: ${dailyTagr.title} — ${dailyTagr.description}
- Today's Babylon Law: ${dailyRmib.title} — ${dailyRmib.description}

Directly answer the founder's inquiry, reference their actual numbers above, and maintain high standards for building their commercial empire!
""".trimIndent()

                // Chooses online or offline mode from the key resolved at this moment. Each branch
                // stores exactly one model-role reply unless its own insert throws.
                if (apiKey.isNotEmpty()) {
                    try {
                        // The last 10 stored messages are sent as earlier turns with their roles,
                        // followed by the new message as the final content.
                        val contentsList = previousHistory.map { msg ->
                            Content(parts = listOf(Part(msg.message)), role = msg.role)
                        } + Content(parts = listOf(Part(messageText)), role = "user")

                        // The system instruction goes in its own field with no role, separate from
                        // the user and model turns in contents.
                        val request = GenerateContentRequest(
                            contents = contentsList,
                            systemInstruction = Content(parts = listOf(Part(systemInstruction)))
                        )

                        // Runs inside the IO coroutine, and any exception it throws lands in the
                        // catch below instead of escaping the coroutine.
                        val response = RetrofitClient.service.generateContent(apiKey, request)
                        // Takes the text of the first part of the first candidate. A missing
                        // candidate, content, part or text gives a fixed notice instead, so a
                        // reply is stored either way.
                        val modelOutput = response.candidates?.firstOrNull()
                            ?.content?.parts?.firstOrNull()?.text
                            ?: "No advisor counsel received. Check your system API."

                        repository.insertChatHistory(
                            ChatHistory(
                                role = "model",
                                message = modelOutput
                            )
                        )
                    } catch (e: Exception) {
                        // The failure is stored as a model-role message, so it shows in the chat
                        // and is sent back as history on the next request. A null localizedMessage
                        // prints as "null" in the template.
                        val errorAdvice = "Operational Error in Advisor Link: ${e.localizedMessage}. Ensure your internet is active and your API key is correctly configured in Settings."
                        repository.insertChatHistory(
                            ChatHistory(
                                role = "model",
                                message = errorAdvice
                            )
                        )
                    }
                } else {
                    // Fallback offline highly personalized advice mode
                    val offlineResponse = "Your Gemini API Key is not configured via AI Studio Secrets.\n\n" +
                            "However, as the Executive Advisor for ${profile.businessName}, I can analyze your stats of " +
                            "${profile.currencyCode} ${"%,.0f".format(stats.totalIncome)} in total revenue and a savings rate of " +
                            "${"%.1f".format(stats.savingsRate)}%.\n\n" +
                            "Pillars being built: ${profile.pillars.take(3).joinToString(", ")}.\n" +
                            "Execution: you have completed $completedCount of $totalCount milestones. " +
                            "Definite Chief Aim: \"${profile.definiteChiefAim.take(80)}...\"\n\n" +
                            "Today's Wealth Law (*${dailyRmib.title}*): ${dailyRmib.description}\n\n" +
                            "To activate real-time generative AI counsel, tap AI Settings and paste your Gemini API Key."
                            
                    // The offline text above formats income with grouping and no decimals, for
                    // example 1234567.4 as 1,234,567 in an English locale. It lists at most three
                    // pillars and cuts the aim to 80 characters, appending "..." even when the aim
                    // is shorter. The text is stored like any model reply.
                    repository.insertChatHistory(
                        ChatHistory(
                            role = "model",
                            message = offlineResponse
                        )
                    )
                }
            } finally {
                // Runs after either branch and after an exception that escapes the inner catch, so
                // the flag is always reset; such an exception still propagates to the coroutine.
                _isAiLoading.value = false
            }
        }
    }

    // Status text for the Pay Yourself First target used in the advisor prompt
    private fun pyfComplianceText(isCompliant: Boolean, targetPercent: Double): String {
        // For example, a compliant result with a target of 10.0 produces "COMPLIANT (10.0%+ into
        // Investments)"; the Double is printed with its decimal point.
        return if (isCompliant) {
            "COMPLIANT (${targetPercent}%+ into Investments)"
        } else {
            "VIOLATED (Less than ${targetPercent}% allocated to Investments)"
        }
    }

    // -------------------------------------------
    // Monthly Wealth Dashboards Targets and Health Helpers
    // -------------------------------------------
    fun getMonthlyTargetStats(txList: List<Transaction>): MonthStats {
        // Both the current month and each transaction's month are read through Calendar in the
        // device's default time zone, so a transaction is bucketed by the local date on which it
        // was logged.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH)

        val thisMonthTxns = txList.filter { tx ->
            val txCal = Calendar.getInstance().apply { timeInMillis = tx.timestamp }
            txCal.get(Calendar.YEAR) == currentYear && txCal.get(Calendar.MONTH) == currentMonth
        }

        val monthlyIncome = thisMonthTxns.filter { it.type == "INCOME" }.sumOf { it.amount }
        val monthlyExpense = thisMonthTxns.filter { it.type == "EXPENSE" }.sumOf { it.amount }
        // Savings are floored at zero, so income 300 and expenses 500 this month give 0 rather
        // than -200. Only income and savings go into MonthStats; expenses are not returned.
        val monthlySavings = (monthlyIncome - monthlyExpense).coerceAtLeast(0.0)

        return MonthStats(
            monthlyIncome,
            monthlySavings
        )
    }

    // -------------------------------------------
    // Console CSV & Filtered Tabular Report Exporter
    // -------------------------------------------
    fun exportFilteredReportAsCsv(
        context: Context,
        filteredList: List<Transaction>,
        timeHorizon: String,
        categoryFilter: String,
        typeFilter: String,
        callback: (String?) -> Unit
    ) {
        // Building the file, writing it and launching the share all run on Dispatchers.IO. The
        // callback is invoked on that background thread with the file path, or with null if any
        // step throws, so callers that touch views need to switch threads.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val csvContent = StringBuilder()
                // One formatter serves the header timestamp and every row, using the device's
                // default locale and time zone.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val profile = _businessProfile.value

                // Totals are taken from the list passed in, so they describe exactly the rows
                // written below.
                val totalIncome = filteredList.filter { it.type == "INCOME" }.sumOf { it.amount }
                val totalExpense = filteredList.filter { it.type == "EXPENSE" }.sumOf { it.amount }
                val balance = totalIncome - totalExpense

                // 1. Add Report Headers & Summary Block
                csvContent.append("=== ${profile.businessName.uppercase()} FINANCIAL REPORT ===\n")
                // Summary lines are two-column key,value pairs with amounts to two decimals. A
                // blank line separates them from the grid that follows.
                csvContent.append("Report Generated,${sdf.format(Date())}\n")
                csvContent.append("Time Filter,$timeHorizon\n")
                csvContent.append("Category Filter,$categoryFilter\n")
                csvContent.append("Type Filter,$typeFilter\n")
                csvContent.append("Total Filtered Records,${filteredList.size}\n")
                csvContent.append("Total Revenue (${profile.currencyCode}),${"%.2f".format(totalIncome)}\n")
                csvContent.append("Total Expense (${profile.currencyCode}),${"%.2f".format(totalExpense)}\n")
                csvContent.append("Net Cash Flow (${profile.currencyCode}),${"%.2f".format(balance)}\n")
                csvContent.append("\n")

                // 2. Add Grid Header Row
                csvContent.append("ID,Date,Type,Category,Amount (${profile.currencyCode}),Description,Definite Chief Aim Purpose\n")

                // 3. Add filtered rows
                filteredList.forEach { tx ->
                    val dateStr = sdf.format(Date(tx.timestamp))
                    // Sanitize description and purpose to escape quotes
                    val safeDesc = tx.description.replace("\"", "\"\"")
                    val safePurpose = tx.definitePurpose.replace("\"", "\"\"")
                    
                    // Category, description and purpose are wrapped in double quotes with any
                    // inner quote doubled, so He said "go" becomes "He said ""go""". The id, type
                    // and raw Double amount are written unquoted.
                    csvContent.append("${tx.id},\"$dateStr\",${tx.type},\"${tx.category.replace("\"", "\"\"")}\",${tx.amount},\"$safeDesc\",\"$safePurpose\"\n")
                }

                // 4. Save to cache dir
                val cacheDir = context.cacheDir
                // The file name in the cache directory is fixed, so each export overwrites the
                // previous one.
                val csvFile = File(cacheDir, "dirapesa_filtered_report.csv")
                csvFile.writeText(csvContent.toString())

                // 5. Generate share URI
                val authority = "${context.packageName}.fileprovider"
                // getUriForFile throws IllegalArgumentException unless a provider with this
                // authority is declared with a path covering the cache directory; the catch then
                // reports null.
                val csvUri = FileProvider.getUriForFile(context, authority, csvFile)

                // 6. Trigger Android Intent Share System Sheet
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, csvUri)
                    putExtra(Intent.EXTRA_SUBJECT, "${profile.businessName} Financial Report ($timeHorizon)")
                    putExtra(Intent.EXTRA_TEXT, "${profile.businessName} Filtered Financial Report. Time Horizon: $timeHorizon | Category: $categoryFilter | Records: ${filteredList.size}")
                    // Grants the receiving app read access to the content URI carried in
                    // EXTRA_STREAM.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(shareIntent, "Share Filtered Report CSV").apply {
                    // Starting an activity from a non-Activity context, such as the Application,
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(chooser)

                // The path is reported only after the chooser has been started, so a non-null
                // result means both the write and the launch returned normally.
                callback(csvFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            }
        }
    }

    // -------------------------------------------
    // Console JSON Report Exporter
    // -------------------------------------------
    fun exportFilteredReportAsJson(
        context: Context,
        filteredList: List<Transaction>,
        timeHorizon: String,
        categoryFilter: String,
        typeFilter: String,
        callback: (String?) -> Unit
    ) {
        // Same sequence as the CSV report: build, write to a fixed cache file, share through
        // FileProvider, and report the path or null on the IO thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val jsonRoot = JSONObject()
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val profile = _businessProfile.value

                val totalIncome = filteredList.filter { it.type == "INCOME" }.sumOf { it.amount }
                val totalExpense = filteredList.filter { it.type == "EXPENSE" }.sumOf { it.amount }

                // The metadata repeats the filter labels and totals. Totals are JSON numbers, not
                // formatted strings, so consumers get full precision.
                val metaJson = JSONObject().apply {
                    put("enterprise", profile.businessName)
                    put("owner", profile.ownerName)
                    put("currency", profile.currencyCode)
                    put("generatedAt", sdf.format(Date()))
                    put("timeHorizon", timeHorizon)
                    put("categoryFilter", categoryFilter)
                    put("typeFilter", typeFilter)
                    put("totalRecords", filteredList.size)
                    put("totalRevenue", totalIncome)
                    put("totalExpense", totalExpense)
                    put("netCashFlow", totalIncome - totalExpense)
                }
                jsonRoot.put("report_metadata", metaJson)

                val txsArray = JSONArray()
                // Each transaction carries both a formatted local date and the raw
                // epoch-millisecond timestamp, so consumers can use either.
                filteredList.forEach { tx ->
                    val txJson = JSONObject().apply {
                        put("id", tx.id)
                        put("date", sdf.format(Date(tx.timestamp)))
                        put("type", tx.type)
                        put("amount", tx.amount)
                        put("category", tx.category)
                        put("description", tx.description)
                        put("definitePurpose", tx.definitePurpose)
                        put("timestamp", tx.timestamp)
                    }
                    txsArray.put(txJson)
                }
                jsonRoot.put("transactions", txsArray)

                // toString(4) pretty-prints with four-space indentation.
                val jsonString = jsonRoot.toString(4)
                val jsonFile = File(context.cacheDir, "dirapesa_filtered_report.json")
                jsonFile.writeText(jsonString)

                val authority = "${context.packageName}.fileprovider"
                val jsonUri = FileProvider.getUriForFile(context, authority, jsonFile)

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, jsonUri)
                    putExtra(Intent.EXTRA_SUBJECT, "${profile.businessName} Report JSON ($timeHorizon)")
                    putExtra(Intent.EXTRA_TEXT, "${profile.businessName} Filtered Financial Report JSON Export.")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(shareIntent, "Share Filtered Report JSON").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(chooser)

                callback(jsonFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            }
        }
    }

    // -------------------------------------------
    // Console Plain Text String Summary Sharing
    // -------------------------------------------
    fun shareExecutiveSummaryText(
        context: Context,
        filteredList: List<Transaction>,
        timeHorizon: String,
        categoryFilter: String,
        typeFilter: String
    ) {
        // Runs synchronously on the caller's thread, writes no file and has no callback. The whole
        // report travels as EXTRA_TEXT, and failures are only printed.
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val profile = _businessProfile.value
            val totalIncome = filteredList.filter { it.type == "INCOME" }.sumOf { it.amount }
            val totalExpense = filteredList.filter { it.type == "EXPENSE" }.sumOf { it.amount }
            val netFlow = totalIncome - totalExpense

            // The investment share uses the same rule as getFinancialStats but over the filtered
            // list. For example, 200 of 2,000 filtered income prints 10.0%.
            val investments = filteredList.filter { isWealthAllocationTransaction(it) }.sumOf { it.amount }
            val pyfRatio = if (totalIncome > 0.0) (investments / totalIncome) * 100.0 else 0.0

            val sb = StringBuilder()
            sb.append("🏛️ ${profile.businessName.uppercase()} EXECUTIVE REPORT 🏛️\n")
            sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
            sb.append("🏢 Enterprise: ${profile.businessName} (${profile.city}, ${profile.country})\n")
            sb.append("👤 Founder/Owner: ${profile.ownerName}\n")
            sb.append("📅 Time Horizon: $timeHorizon\n")
            sb.append("🏷️ Category: $categoryFilter | Type: $typeFilter\n")
            sb.append("📊 Total Filtered Entries: ${filteredList.size}\n")
            sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
            // Amounts use grouping and no decimals, so 1234.6 prints as 1,235 in an English
            // locale.
            sb.append("📈 Revenue/Income: ${profile.currencyCode} ${"%,.0f".format(totalIncome)}\n")
            sb.append("📉 Operating Expenses: ${profile.currencyCode} ${"%,.0f".format(totalExpense)}\n")
            sb.append("💎 Net Cash Flow: ${profile.currencyCode} ${"%,.0f".format(netFlow)}\n")
            sb.append("💰 Investment Reserve (PYF): ${profile.currencyCode} ${"%,.0f".format(investments)} (${String.format("%.1f", pyfRatio)}%)\n")
            sb.append("🎯 Definite Chief Aim: \"${profile.definiteChiefAim}\"\n")
            sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
            // This formatter is date-only, unlike the export formatters, which include the time.
            sb.append("Generated via DiraPesa Engine on ${sdf.format(Date())}\n")

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "${profile.businessName} Executive Report - $timeHorizon")
                putExtra(Intent.EXTRA_TEXT, sb.toString())
            }
            val chooser = Intent.createChooser(shareIntent, "Share Executive Report Summary").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // -------------------------------------------
    // Business Profile & Pillars Management
    // -------------------------------------------
    private fun loadBusinessProfileFromPrefs(): BusinessProfile {
        // The default pillars apply when nothing is stored. They also apply when the stored array
        // parses to an empty list, because loadStringListFromPrefs returns that empty list rather
        // than its fallback.
        val defaultPillars = listOf("Core Operations", "Sales & Marketing", "Savings & Investments", "General")
        val loadedPillars = loadStringListFromPrefs("profile_pillars_json", defaultPillars)
        val safePillars = if (loadedPillars.isEmpty()) defaultPillars else loadedPillars

        // Every field has a default, so a fresh install yields a complete profile. The two targets
        // share their keys with the standalone savings and revenue flows.
        return BusinessProfile(
            businessName = sharedPrefs.getString("profile_business_name", "My Business") ?: "My Business",
            ownerName = sharedPrefs.getString("profile_owner_name", "Business Owner") ?: "Business Owner",
            country = sharedPrefs.getString("profile_country", "Tanzania") ?: "Tanzania",
            city = sharedPrefs.getString("profile_city", "Dar es Salaam") ?: "Dar es Salaam",
            currencyCode = sharedPrefs.getString("profile_currency_code", "TZS") ?: "TZS",
            currencySymbol = sharedPrefs.getString("profile_currency_symbol", "TZS") ?: "TZS",
            definiteChiefAim = sharedPrefs.getString("profile_definite_chief_aim", "To build a profitable, well-managed enterprise and achieve lasting financial freedom through disciplined execution, savings, and smart investment.") ?: "",
            pillars = safePillars,
            payYourselfFirstPercent = sharedPrefs.getFloat("profile_pyf_percent", 10.0f).toDouble(),
            monthlyRevenueTarget = sharedPrefs.getFloat("monthly_revenue_target", 2000000f).toDouble(),
            monthlySavingsTarget = sharedPrefs.getFloat("monthly_savings_target", 1000000f).toDouble()
        )
    }

    /**
     * Persists first, then publishes: SharedPreferences, then the two target flows, then the
     * profile copy. Pillars are not parameters and keep their current value through copy.
     */
    fun updateBusinessProfile(
        businessName: String,
        ownerName: String,
        country: String,
        city: String,
        currencyCode: String,
        currencySymbol: String,
        definiteChiefAim: String,
        payYourselfFirstPercent: Double,
        revenueTarget: Double,
        savingsTarget: Double
    ) {
        // A blank input falls back to a default. The business default here is "My Business
        // Empire", which differs from the "My Business" a fresh load uses.
        val cleanBusiness = businessName.trim().ifBlank { "My Business Empire" }
        val cleanOwner = ownerName.trim().ifBlank { "Business Owner" }
        val cleanCountry = country.trim().ifBlank { "Tanzania" }
        val cleanCity = city.trim().ifBlank { "Dar es Salaam" }
        // Upper-casing with Locale.ROOT turns "tzs" into "TZS" whatever the device language. A
        // blank symbol then falls back to the cleaned code.
        val cleanCode = currencyCode.trim().uppercase(Locale.ROOT).ifBlank { "TZS" }
        val cleanSymbol = currencySymbol.trim().ifBlank { cleanCode }
        // The aim is only trimmed and may be empty. A stored empty string is what
        // loadBusinessProfileFromPrefs returns later, not its default aim.
        val cleanAim = definiteChiefAim.trim()

        sharedPrefs.edit().apply {
            putString("profile_business_name", cleanBusiness)
            putString("profile_owner_name", cleanOwner)
            putString("profile_country", cleanCountry)
            putString("profile_city", cleanCity)
            putString("profile_currency_code", cleanCode)
            putString("profile_currency_symbol", cleanSymbol)
            putString("profile_definite_chief_aim", cleanAim)
            // These three values are stored as Float, so they reload with Float precision, about
            // seven significant digits.
            putFloat("profile_pyf_percent", payYourselfFirstPercent.toFloat())
            putFloat("monthly_revenue_target", revenueTarget.toFloat())
            putFloat("monthly_savings_target", savingsTarget.toFloat())
            apply()
        }

        // Synchronize local wealth targets state
        _revenueTarget.value = revenueTarget
        _savingsTarget.value = savingsTarget

        // Update main state flow
        _businessProfile.value = _businessProfile.value.copy(
            businessName = cleanBusiness,
            ownerName = cleanOwner,
            country = cleanCountry,
            city = cleanCity,
            currencyCode = cleanCode,
            currencySymbol = cleanSymbol,
            definiteChiefAim = cleanAim,
            payYourselfFirstPercent = payYourselfFirstPercent,
            monthlyRevenueTarget = revenueTarget,
            monthlySavingsTarget = savingsTarget
        )
    }

    /**
     * The duplicate check is exact and case-sensitive, so "sales" and "Sales" can both exist,
     * unlike categories. New pillars are appended at the end, and loadRoadmapTemplate assigns
     * milestones to the first two pillars in this order.
     */
    fun addBusinessPillar(newPillar: String) {
        val trimmed = newPillar.trim()
        if (trimmed.isBlank()) return
        val currentPillars = _businessProfile.value.pillars
        if (currentPillars.contains(trimmed)) return

        val updatedPillars = currentPillars + trimmed
        savePillarsToPrefs(updatedPillars)

        _businessProfile.value = _businessProfile.value.copy(
            pillars = updatedPillars
        )
    }

    /**
     * Removes every exact match. If that would leave no pillars, the call returns without saving.
     * Removing a name that is not present rewrites the same list.
     */
    fun removeBusinessPillar(pillarToRemove: String) {
        val currentPillars = _businessProfile.value.pillars
        val updatedPillars = currentPillars.filter { it != pillarToRemove }
        if (updatedPillars.isEmpty()) return // Keep at least one pillar

        savePillarsToPrefs(updatedPillars)

        _businessProfile.value = _businessProfile.value.copy(
            pillars = updatedPillars
        )
    }

    private fun savePillarsToPrefs(list: List<String>) {
        saveStringListToPrefs("profile_pillars_json", list)
    }

    /**
     * Reads a JSON array of strings, trims each entry and drops blank ones. A missing, blank or
     * unparsable value returns fallback, but a valid array that ends up empty, such as "[]" or one
     * holding only spaces, returns the empty list.
     */
    private fun loadStringListFromPrefs(
        prefsKey: String,
        fallback: List<String> = emptyList()
    ): List<String> {
        val raw = sharedPrefs.getString(prefsKey, null)
        if (raw.isNullOrBlank()) return fallback
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length())
                .map { idx -> arr.getString(idx).trim() }
                .filter { it.isNotBlank() }
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Writes the whole list as one JSON array. apply() updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    private fun saveStringListToPrefs(prefsKey: String, list: List<String>) {
        val arr = JSONArray()
        list.forEach { arr.put(it) }
        sharedPrefs.edit().putString(prefsKey, arr.toString()).apply()
    }

    // -------------------------------------------
    // Authentication Manager Actions
    // -------------------------------------------
    fun signInWithGoogle(name: String, email: String, idToken: String) {
        // Marks the user both authenticated and registered and stores the account fields. It then
        // mirrors them into the flows and unlocks the session in the same call.
        sharedPrefs.edit().apply {
            putBoolean("is_authenticated", true)
            putBoolean("is_registered", true)
            putString("auth_name", name)
            putString("auth_email", email)
            putString("auth_id_token", idToken)
            apply()
        }
        _isGoogleAuthenticated.value = true
        _isUserRegistered.value = true
        _googleAccountName.value = name
        _googleAccountEmail.value = email
        _googleIdToken.value = idToken
        _isSessionUnlocked.value = true
    }

    /**
     * Same pattern for biometrics: sets the enabled and registered flags and the owner fields,
     * mirrors them into the flows, and unlocks the session.
     */
    fun enrollBiometric(name: String, email: String) {
        sharedPrefs.edit().apply {
            putBoolean("is_biometric_enabled", true)
            putBoolean("is_registered", true)
            putString("biometric_owner_name", name)
            putString("biometric_owner_email", email)
            apply()
        }
        _isBiometricEnabled.value = true
        _isUserRegistered.value = true
        _biometricOwnerName.value = name
        _biometricOwnerEmail.value = email
        _isSessionUnlocked.value = true
    }

    /**
     * Only sets the in-memory flag; any credential or biometric check has to happen before this is
     * called.
     */
    fun unlockSession() {
        _isSessionUnlocked.value = true
    }

    fun lockSession() {
        _isSessionUnlocked.value = false
    }

    /**
     * Clears only the Google fields, then recomputes registration. A user with biometrics enabled
     * stays registered and keeps the current lock state; a user without biometrics is locked.
     */
    fun signOutFromGoogle() {
        sharedPrefs.edit().apply {
            putBoolean("is_authenticated", false)
            putString("auth_name", "")
            putString("auth_email", "")
            putString("auth_id_token", "")
            apply()
        }
        _isGoogleAuthenticated.value = false
        _googleAccountName.value = ""
        _googleAccountEmail.value = ""
        _googleIdToken.value = ""
        // apply() above has already updated the in-memory preferences, so checkRegisteredStatus
        // reads is_authenticated as false here.
        checkRegisteredStatus()
    }

    fun disableBiometric() {
        sharedPrefs.edit().apply {
            putBoolean("is_biometric_enabled", false)
            putString("biometric_owner_name", "")
            putString("biometric_owner_email", "")
            apply()
        }
        _isBiometricEnabled.value = false
        _biometricOwnerName.value = ""
        _biometricOwnerEmail.value = ""
        checkRegisteredStatus()
    }

    /**
     * Recomputes is_registered from the two sign-in flags and writes it back; for example,
     * authenticated false and biometric true gives true. A false result also locks the session,
     * while a true result leaves the lock state alone.
     */
    private fun checkRegisteredStatus() {
        val isAuth = sharedPrefs.getBoolean("is_authenticated", false)
        val isBio = sharedPrefs.getBoolean("is_biometric_enabled", false)
        val isRegistered = isAuth || isBio
        sharedPrefs.edit().putBoolean("is_registered", isRegistered).apply()
        _isUserRegistered.value = isRegistered
        if (!isRegistered) {
            _isSessionUnlocked.value = false
        }
    }

    /**
     * clear() removes every key in this preferences file, so profile, targets, pillars, categories
     * and roadmap labels also return to defaults. Database rows are not touched. Each flow is then
     * reset or reloaded from the now-empty preferences.
     */
    fun resetIdentity() {
        sharedPrefs.edit().clear().apply()
        _isGoogleAuthenticated.value = false
        _googleAccountName.value = ""
        _googleAccountEmail.value = ""
        _googleIdToken.value = ""
        _isBiometricEnabled.value = false
        _biometricOwnerName.value = ""
        _biometricOwnerEmail.value = ""
        _isUserRegistered.value = false
        _isSessionUnlocked.value = false
        // The profile is reloaded through the same loader used at construction, so its defaults
        // match a fresh start; the target flows are then copied from it.
        _businessProfile.value = loadBusinessProfileFromPrefs()
        _revenueTarget.value = _businessProfile.value.monthlyRevenueTarget
        _savingsTarget.value = _businessProfile.value.monthlySavingsTarget
        _incomeCategories.value = loadStringListFromPrefs("custom_income_categories_json")
        _expenseCategories.value = loadStringListFromPrefs("custom_expense_categories_json")
        _roadmapPhases.value = loadRoadmapPhasesFromPrefs()
        // LicenseManager is asked for the status again, so licenseStatus reflects whatever it
        // reports after the preferences were cleared.
        refreshLicenseStatus()
    }

    // -------------------------------------------
    // Custom Income/Expense Categories
    // -------------------------------------------
    fun addIncomeCategory(name: String): Boolean {
        // Returns false for blank names and for duplicates regardless of case, for example "sales"
        // when "Sales" exists. Otherwise it appends the trimmed name, saves, publishes and returns
        // true.
        val trimmed = name.trim()
        if (trimmed.isBlank()) return false
        val current = _incomeCategories.value
        if (current.any { it.equals(trimmed, ignoreCase = true) }) return false
        val updated = current + trimmed
        saveStringListToPrefs("custom_income_categories_json", updated)
        _incomeCategories.value = updated
        return true
    }

    fun removeIncomeCategory(name: String) {
        // Removes every match regardless of case, without trimming the argument. The list is saved
        // even when nothing matched.
        val updated = _incomeCategories.value.filterNot { it.equals(name, ignoreCase = true) }
        saveStringListToPrefs("custom_income_categories_json", updated)
        _incomeCategories.value = updated
    }

    /**
     * Same rules as addIncomeCategory, applied to the expense list and its own preference key.
     */
    fun addExpenseCategory(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return false
        val current = _expenseCategories.value
        if (current.any { it.equals(trimmed, ignoreCase = true) }) return false
        val updated = current + trimmed
        saveStringListToPrefs("custom_expense_categories_json", updated)
        _expenseCategories.value = updated
        return true
    }

    fun removeExpenseCategory(name: String) {
        val updated = _expenseCategories.value.filterNot { it.equals(name, ignoreCase = true) }
        saveStringListToPrefs("custom_expense_categories_json", updated)
        _expenseCategories.value = updated
    }

    /**
     * Only "INCOME", in any case, selects the income list. Every other type string, including a
     * blank one, goes to expenses.
     */
    fun addCustomCategory(type: String, name: String): Boolean {
        return if (type.equals("INCOME", ignoreCase = true)) {
            addIncomeCategory(name)
        } else {
            addExpenseCategory(name)
        }
    }

    // -------------------------------------------
    // Wealth Targets Management
    // -------------------------------------------
    fun updateSavingsTarget(amount: Double) {
        // Updates all three copies of the savings target: the preference key, the standalone flow
        // and the profile, so screens reading either flow agree.
        sharedPrefs.edit().putFloat("monthly_savings_target", amount.toFloat()).apply()
        _savingsTarget.value = amount
        _businessProfile.value = _businessProfile.value.copy(monthlySavingsTarget = amount)
    }

    /**
     * Keeps the revenue target's preference key, standalone flow and profile field in step, like
     * updateSavingsTarget.
     */
    fun updateRevenueTarget(amount: Double) {
        sharedPrefs.edit().putFloat("monthly_revenue_target", amount.toFloat()).apply()
        _revenueTarget.value = amount
        _businessProfile.value = _businessProfile.value.copy(monthlyRevenueTarget = amount)
    }

    // -------------------------------------------
    // Generational Archive & Data Export Management
    // -------------------------------------------
    fun exportDatabaseBackup(context: Context, callback: (String) -> Unit) {
        // The outer coroutine only starts exportDatabaseAsJson, which launches its own coroutine
        // and returns, so this one ends almost at once. The callback later receives the path, or
        // an empty string where the inner export reports null.
        viewModelScope.launch(Dispatchers.IO) {
            exportDatabaseAsJson(context) { path -> callback(path ?: "") }
        }
    }

    /**
     * Builds one JSON document from the current profile and the four collected lists, writes it to
     * a fixed cache file and opens a share chooser. The callback runs on the IO thread with the
     * path, or with null after any exception.
     */
    fun exportDatabaseAsJson(context: Context, callback: (String?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val rootObject = JSONObject()

                // 1. Business Profile
                val profile = _businessProfile.value
                // Only six profile fields are written; the currency symbol, pillars, Pay Yourself
                // First percent and targets are not part of this backup.
                val profileObject = JSONObject().apply {
                    put("businessName", profile.businessName)
                    put("ownerName", profile.ownerName)
                    put("country", profile.country)
                    put("city", profile.city)
                    put("currencyCode", profile.currencyCode)
                    put("definiteChiefAim", profile.definiteChiefAim)
                }
                rootObject.put("business_profile", profileObject)

                // 2. Transactions
                val transactionsArray = JSONArray()
                // The arrays hold whatever the StateFlows last collected, read once at the time of
                // the export.
                transactions.value.forEach { tx ->
                    transactionsArray.put(JSONObject().apply {
                        put("id", tx.id)
                        put("type", tx.type)
                        put("amount", tx.amount)
                        put("category", tx.category)
                        put("description", tx.description)
                        put("definitePurpose", tx.definitePurpose)
                        put("timestamp", tx.timestamp)
                    })
                }
                rootObject.put("transactions", transactionsArray)

                // 3. Milestones
                val milestonesArray = JSONArray()
                milestones.value.forEach { m ->
                    milestonesArray.put(JSONObject().apply {
                        put("id", m.id)
                        put("phase", m.phase)
                        put("title", m.title)
                        put("description", m.description)
                        put("targetPillar", m.targetPillar)
                        put("isCompleted", m.isCompleted)
                        // A null completion time is written as 0, so the field always holds a
                        // number.
                        put("completedAt", m.completedAt ?: 0L)
                    })
                }
                rootObject.put("milestones", milestonesArray)

                // 4. Weekly Journals
                val journalsArray = JSONArray()
                weeklyJournals.value.forEach { j ->
                    journalsArray.put(JSONObject().apply {
                        put("id", j.id)
                        put("timestamp", j.timestamp)
                        put("executedThisWeek", j.executedThisWeek)
                        put("blockedBy", j.blockedBy)
                    })
                }
                rootObject.put("weekly_journals", journalsArray)

                // 5. Chat History
                val chatArray = JSONArray()
                // Chat history is part of the JSON backup but not of the CSV export.
                chatHistory.value.forEach { c ->
                    chatArray.put(JSONObject().apply {
                        put("id", c.id)
                        put("role", c.role)
                        put("message", c.message)
                        put("timestamp", c.timestamp)
                    })
                }
                rootObject.put("chat_history", chatArray)

                // Generate JSON string
                val jsonString = rootObject.toString(4)

                // Save to a cache file
                val cacheDir = context.cacheDir
                // The name is fixed, so each backup overwrites the previous file in the cache
                // directory.
                val backupFile = File(cacheDir, "dirapesa_generational_backup.json")
                backupFile.writeText(jsonString)

                // Get URI for sharing via FileProvider
                val authority = "${context.packageName}.fileprovider"
                val backupUri = FileProvider.getUriForFile(context, authority, backupFile)

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, backupUri)
                    putExtra(Intent.EXTRA_SUBJECT, "${profile.businessName} JSON Backup")
                    putExtra(Intent.EXTRA_TEXT, "Generational JSON database export for ${profile.businessName}.")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                // The new-task flag is added after createChooser instead of inside apply, with the
                // same effect as in the report exports.
                val chooser = Intent.createChooser(shareIntent, "Download JSON Backup")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)

                callback(backupFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            }
        }
    }

    /**
     * Writes three sections separated by blank lines, each with its own header row. Timestamps
     * stay as raw epoch milliseconds, and chat history is left out.
     */
    fun exportDatabaseAsCsv(context: Context, callback: (String?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val csv = StringBuilder()
                val profile = _businessProfile.value

                // 1. Business Header Metadata
                csv.append("=== ${profile.businessName.uppercase()} FINANCIAL LEDGER EXPORT ===\n")
                
                val sdfDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                csv.append("Export Time,${sdfDate.format(Date())}\n")
                csv.append("Currency,${profile.currencyCode}\n")
                csv.append("\n")

                // 2. Section: Transactions
                csv.append("=== TRANSACTIONS LEDGER ===\n")
                csv.append("Transaction ID,Type,Amount (${profile.currencyCode}),Category,Description,Definite Purpose,Timestamp\n")
                transactions.value.forEach { tx ->
                    // Escape quotes for CSV
                    val safeDesc = tx.description.replace("\"", "\"\"")
                    val safePurpose = tx.definitePurpose.replace("\"", "\"\"")
                    // The columns here come in a different order from the filtered report: amount
                    // comes before category, and the timestamp comes last.
                    csv.append("${tx.id},${tx.type},${tx.amount},\"${tx.category.replace("\"", "\"\"")}\",\"$safeDesc\",\"$safePurpose\",${tx.timestamp}\n")
                }
                csv.append("\n")

                // 3. Section: Milestones Roadmaps
                csv.append("=== GOAL MILESTONES ===\n")
                csv.append("Milestone ID,Phase,Title,Description,Target Pillar,Is Completed,Completed At\n")
                milestones.value.forEach { ms ->
                    val safeTitle = ms.title.replace("\"", "\"\"")
                    val safeDesc = ms.description.replace("\"", "\"\"")
                    // A null completedAt becomes an empty cell, and booleans print as true or
                    // false.
                    csv.append("${ms.id},${ms.phase},\"$safeTitle\",\"$safeDesc\",\"${ms.targetPillar.replace("\"", "\"\"")}\",${ms.isCompleted},${ms.completedAt ?: ""}\n")
                }
                csv.append("\n")

                // 4. Section: Accountability Journals
                csv.append("=== WEEKLY JOURNALS ===\n")
                csv.append("Journal ID,Timestamp,Executed This Week,Blocked By\n")
                weeklyJournals.value.forEach { j ->
                    val safeExec = j.executedThisWeek.replace("\"", "\"\"")
                    val safeBlock = j.blockedBy.replace("\"", "\"\"")
                    csv.append("${j.id},${j.timestamp},\"$safeExec\",\"$safeBlock\"\n")
                }

                // Save to a file
                val cacheDir = context.cacheDir
                val backupFile = File(cacheDir, "dirapesa_generational_backup.csv")
                backupFile.writeText(csv.toString())

                // Get URI for file sharing
                val authority = "${context.packageName}.fileprovider"
                val backupUri = FileProvider.getUriForFile(context, authority, backupFile)

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, backupUri)
                    putExtra(Intent.EXTRA_SUBJECT, "${profile.businessName} CSV Ledger Export")
                    putExtra(Intent.EXTRA_TEXT, "Financial ledger CSV backup list for ${profile.businessName}.")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val chooser = Intent.createChooser(shareIntent, "Download CSV Backup")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)

                callback(backupFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            }
        }
    }

    /**
     * Always returns the default phases in their order. A stored entry overrides only the phase
     * with the same number, and only when its title is non-blank. For example, a stored array with
     * phase 2 titled "Scale" and a phase 7 gives default 1, Scale, default 3, default 4. Any parse
     * error returns all defaults.
     */
    private fun loadRoadmapPhasesFromPrefs(): List<RoadmapPhaseInfo> {
        val defaults = defaultRoadmapPhases()
        val raw = sharedPrefs.getString("custom_roadmap_phases_json", null)
        if (raw.isNullOrBlank()) return defaults
        return try {
            val arr = JSONArray(raw)
            val phaseMap = LinkedHashMap<Int, RoadmapPhaseInfo>()
            for (idx in 0 until arr.length()) {
                val obj = arr.getJSONObject(idx)
                // For a repeated phase number, the last entry wins. A missing title or focus
                // becomes an empty string, while a missing phase number throws into the catch.
                phaseMap[obj.getInt("phase")] = RoadmapPhaseInfo(
                    phase = obj.getInt("phase"),
                    title = obj.optString("title", ""),
                    focus = obj.optString("focus", "")
                )
            }
            defaults.map { default ->
                phaseMap[default.phase]?.takeIf { it.title.isNotBlank() } ?: default
            }
        } catch (_: Exception) {
            defaults
        }
    }

    /**
     * Defines both the phase numbers 1 to 4 and the fallback text. loadRoadmapPhasesFromPrefs maps
     * over this list, so a phase added here appears wherever phases are loaded.
     */
    private fun defaultRoadmapPhases() = listOf(
        RoadmapPhaseInfo(
            phase = 1,
            title = "PHASE 1 — STABILIZE & CASH FLOW",
            focus = "Focus on core revenue generation, essential cash flow discipline, and immediate operational priorities."
        ),
        RoadmapPhaseInfo(
            phase = 2,
            title = "PHASE 2 — SYSTEMS & GROWTH",
            focus = "Build repeatable processes, strengthen daily operations, and grow profitable income streams."
        ),
        RoadmapPhaseInfo(
            phase = 3,
            title = "PHASE 3 — EXPANSION & DIVERSIFICATION",
            focus = "Reinvest retained profits into new markets, productive assets, and diversified revenue channels."
        ),
        RoadmapPhaseInfo(
            phase = 4,
            title = "PHASE 4 — LONG-TERM WEALTH & LEGACY",
            focus = "Protect assets, formalize governance structures, and build lasting financial independence."
        )
    )

    /**
     * A blank title makes the call a no-op. Otherwise the matching phase gets the trimmed title
     * and focus, and every phase, not just the edited one, is saved. An unknown phase number
     * changes nothing but still rewrites the stored array.
     */
    fun updateRoadmapPhase(phase: Int, title: String, focus: String) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return

        val updatedPhases = _roadmapPhases.value.map {
            if (it.phase == phase) {
                it.copy(title = cleanTitle, focus = focus.trim())
            } else {
                it
            }
        }

        val phasesArr = JSONArray()
        updatedPhases.forEach { phaseInfo ->
            val obj = JSONObject()
            obj.put("phase", phaseInfo.phase)
            obj.put("title", phaseInfo.title)
            obj.put("focus", phaseInfo.focus)
            phasesArr.put(obj)
        }

        sharedPrefs.edit().putString("custom_roadmap_phases_json", phasesArr.toString()).apply()
        _roadmapPhases.value = updatedPhases
    }

    /**
     * Removing the key makes the next load return defaults, and the flow is set directly so the
     * change shows without a reload.
     */
    fun resetRoadmapPhases() {
        sharedPrefs.edit().remove("custom_roadmap_phases_json").apply()
        _roadmapPhases.value = defaultRoadmapPhases()
    }

    // -------------------------------------------
    // Smart Industry Blueprint Roadmaps
    // -------------------------------------------
    fun loadRoadmapTemplate(template: RoadmapTemplateType) {
        // Deletes every milestone first, completed ones included, then inserts the chosen
        // template, so BLANK_SLATE leaves the roadmap empty.
        viewModelScope.launch(Dispatchers.IO) {
            repository.clearAllMilestones()

            val profile = _businessProfile.value
            // Template milestones use the first two pillars. Pillars ["Farming"] put "Farming" in
            // both slots, and an empty list would give "Core Operations".
            val primaryPillar = profile.pillars.getOrElse(0) { "Core Operations" }
            val secondaryPillar = profile.pillars.getOrElse(1) { primaryPillar }

            // The when is an expression with no else, so every RoadmapTemplateType constant needs
            // a branch. Each of the two filled templates has eleven milestones across four phases.
            val newMilestones = when (template) {
                RoadmapTemplateType.BLANK_SLATE -> emptyList()
                
                // Some milestones name fixed pillars, "Savings & Investments" and "General", which
                // are used even if the profile no longer lists them.
                RoadmapTemplateType.RETAIL_AND_COMMERCE -> listOf(
                    // Phase 1: Stabilize & Cash Flow
                    Milestone(
                        phase = 1,
                        title = "Secure Direct Manufacturer Accounts",
                        description = "Establish verified supplier accounts with volume pricing discounts.",
                        targetPillar = primaryPillar
                    ),
                    Milestone(
                        phase = 1,
                        title = "Deploy POS & Real-Time Inventory Control",
                        description = "Systematize stock tracking, cash reconciliation, and daily audit trails.",
                        targetPillar = primaryPillar
                    ),
                    Milestone(
                        phase = 1,
                        title = "Achieve Monthly Break-Even Operations",
                        description = "Consistently cover fixed rent, utility, and labor overhead from margin.",
                        targetPillar = secondaryPillar
                    ),
                    // Phase 2: Systems & Growth
                    Milestone(
                        phase = 2,
                        title = "Launch B2B Wholesale Supply Route",
                        description = "Distribute bulk inventory to local shops and institutions.",
                        targetPillar = secondaryPillar
                    ),
                    Milestone(
                        phase = 2,
                        title = "Acquire Commercial Delivery Transport",
                        description = "Procure delivery unit for fast customer fulfillment.",
                        targetPillar = primaryPillar
                    ),
                    Milestone(
                        phase = 2,
                        title = "Implement Reorder Thresholds",
                        description = "Eliminate stockouts through systematic safety stock planning.",
                        targetPillar = primaryPillar
                    ),
                    // Phase 3: Expansion & Diversification
                    Milestone(
                        phase = 3,
                        title = "Open Second Commercial Storefront",
                        description = "Establish branch presence in a high-traffic commercial district.",
                        targetPillar = secondaryPillar
                    ),
                    Milestone(
                        phase = 3,
                        title = "Direct Bulk Procurement Line",
                        description = "Reduce unit cost by contracting primary producers directly.",
                        targetPillar = primaryPillar
                    ),
                    Milestone(
                        phase = 3,
                        title = "Acquire Commercial Warehouse Property",
                        description = "Convert rental expenses into owned commercial real estate.",
                        targetPillar = "Savings & Investments"
                    ),
                    // Phase 4: Long-Term Wealth & Legacy
                    Milestone(
                        phase = 4,
                        title = "Multi-Branch Group Structure",
                        description = "Consolidate distribution, logistics, and retail under one corporate umbrella.",
                        targetPillar = "General"
                    ),
                    Milestone(
                        phase = 4,
                        title = "Enduring Family Asset Endowment",
                        description = "Protect property assets and long-term income streams.",
                        targetPillar = "General"
                    )
                )

                RoadmapTemplateType.UNIVERSAL_TECH_STARTUP -> listOf(
                    // Phase 1: Stabilize & Cash Flow
                    Milestone(
                        phase = 1,
                        title = "Launch Production MVP",
                        description = "Deploy stable v1.0 solving high-friction operational pain for clients.",
                        targetPillar = primaryPillar
                    ),
                    Milestone(
                        phase = 1,
                        title = "Close 5 Anchor Enterprise Contracts",
                        description = "Secure first paying clients with prepaid quarterly/annual commitments.",
                        targetPillar = secondaryPillar
                    ),
                    Milestone(
                        phase = 1,
                        title = "Statutory & Commercial Entity Registration",
                        description = "Incorporate commercial entity, business accounts, and tax registrations.",
                        targetPillar = primaryPillar
                    ),
                    // Phase 2: Systems & Growth
                    Milestone(
                        phase = 2,
                        title = "Implement Automated Recurring Billing",
                        description = "Transition clients to predictable monthly software and service subscriptions.",
                        targetPillar = primaryPillar
                    ),
                    Milestone(
                        phase = 2,
                        title = "Recruit Key Sales & Technical Leads",
                        description = "Expand sales outreach capacity and hire support/operations staff.",
                        targetPillar = secondaryPillar
                    ),
                    Milestone(
                        phase = 2,
                        title = "Achieve Cash-Flow Positive Runway",
                        description = "Maintain 3 months of operating expenses in reserve buffer.",
                        targetPillar = "Savings & Investments"
                    ),
                    // Phase 3: Expansion & Diversification
                    Milestone(
                        phase = 3,
                        title = "Geographic & Multi-Market Expansion",
                        description = "Open satellite sales representation across major commercial corridors.",
                        targetPillar = secondaryPillar
                    ),
                    Milestone(
                        phase = 3,
                        title = "Launch Complementary Service Line",
                        description = "Roll out complementary services to increase customer lifetime value.",
                        targetPillar = primaryPillar
                    ),
                    Milestone(
                        phase = 3,
                        title = "Treasury Reserve & Asset Vault",
                        description = "Channel retained surplus into income-generating physical & liquid assets.",
                        targetPillar = "Savings & Investments"
                    ),
                    // Phase 4: Long-Term Wealth & Legacy
                    Milestone(
                        phase = 4,
                        title = "Parent Holding Company Formation",
                        description = "Shield intellectual property, operational branches, and assets under holding entity.",
                        targetPillar = "General"
                    ),
                    Milestone(
                        phase = 4,
                        title = "Long-Term Succession & Governance",
                        description = "Establish long-term governance council and asset transfer protocols.",
                        targetPillar = "General"
                    )
                )
            }

            // An empty template skips the insert, so only the clear above takes effect.
            if (newMilestones.isNotEmpty()) {
                repository.insertMilestones(newMilestones)
            }

        }
    }

    /**
     * Deletes the given row on Dispatchers.IO; the milestones flow drops it when the repository
     * re-emits.
     */
    fun removeMilestone(milestone: Milestone) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteMilestone(milestone)
        }
    }
}
