/*
 * Keeps each signed-in account's preferences and files apart on one Android device, and moves
 * older unscoped data into the first account that claims it. A registry preference file holds
 * "ready", "active" and "epoch". current() turns these into the live handle, and writers compare
 * their handle with it through assertCurrent, so work begun for one account cannot write once the
 * account or epoch has changed. activate signs in (migrating legacy data once), deactivate signs
 * out, and deleteAccount records a pending deletion before removing data, so retryPendingDeletion
 * can finish it later. put and decode convert values between the stored form and the map form used
 * by snapshot and mutate.
 */
package com.alvabex.collectioncontrol

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.regex.Pattern
import org.json.JSONArray

/**
 * Its state-changing methods synchronize on this object, so registry reads and writes made through
 * them do not interleave.
 */
internal object AccountStorage {
    const val FLUTTER="FlutterSharedPreferences"
    const val RUNTIME="AlvabexRuntimePreferences"
    private const val LEGACY="legacy"
    private const val PREFIX="flutter."
    private const val LIST="VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!"
    private const val DOUBLE="VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"
    private const val REGISTRY="AlvabexAccountRegistry"
    private const val DEVICE="AlvabexDevicePreferences"
    /**
     * These keys live in the shared device store instead of an account store, so they survive
     * sign-out and account switches.
     */
    private val deviceKeys= setOf("saved_login_email","remember_email","recent_login_method","is_charging","charge_changed_at","last_boot_at","session_expired")
    /**
     * Raw stores copied under the account's name during migration and deleted with the account.
     */
    private val nativeStores=listOf(RUNTIME,"spk_f0","pipe_field_test")
    /**
     * Names under the no-backup directory that migration copies and legacy cleanup removes.
     */
    private val voiceNames=listOf("voice_analysis","voice_analysis_quarantine","voice_analysis_meta","voice_analysis_pipe","speaker_centroid.bin","voice_buffers","debug_spk")
    private val exportNames=listOf("speaker_field_test","spk_export","voice_text_export")
    /**
     * Maps each issued token to its engine, in insertion order.
     */
    private val effects=LinkedHashMap<String,Any>()
    private var effectSequence=0L
    /**
     * Handle that holds the single allowed transition, or null when none is running.
     */
    private var transition:AccountHandle?=null

    /**
     * Before "ready" is set, the result is legacy with epoch 0. Once ready with no "active" entry,
     * the id is null (signed out).
     */
    @Synchronized fun current(ctx:Context):AccountHandle{
        val p=registry(ctx)
        return if(p.getBoolean("ready",false))AccountHandle(p.getString("active",null),p.getLong("epoch",0))
        else AccountHandle(LEGACY,0)
    }

    /**
     * A context that carries its own handle keeps it. Any other context falls back to the live
     * account.
     */
    fun owner(ctx:Context):AccountHandle=(ctx as? AccountOwner)?.accountHandle?:current(ctx)
    fun bind(ctx:Context):Context=OwnedContext(ctx.applicationContext,owner(ctx))
    private fun contextFor(ctx:Context,handle:AccountHandle):OwnedContext=OwnedContext(ctx.applicationContext,handle)
    /**
     * False once the account or epoch has moved on from the one the context was bound to.
     */
    fun isCurrent(ctx:Context):Boolean=current(ctx)==owner(ctx)

    @Synchronized fun assertCurrent(ctx:Context,handle:AccountHandle){
        if(current(ctx)!=handle)throw AccountChangedException()
    }

    /**
     * Only one transition may run. A second caller gets AccountBusyException until endTransition,
     * which clears the slot without checking who set it.
     */
    @Synchronized fun beginTransition(ctx:Context,expected:AccountHandle){
        assertCurrent(ctx,expected)
        if(transition!=null)throw AccountBusyException()
        transition=expected
    }

    @Synchronized fun endTransition(){transition=null}

    /**
     * Tokens come from a counter ("1", "2", ...), so they never repeat within the process. They
     * are refused while a transition runs.
     */
    @Synchronized fun acquireEffect(ctx:Context,handle:AccountHandle,engine:Any):String{
        assertCurrent(ctx,handle)
        if(transition!=null)throw AccountBusyException()
        val token=(++effectSequence).toString()
        effects[token]=engine
        return token
    }

    /**
     * Identity comparison: a token whose engine differs leaves the map unchanged.
     */
    @Synchronized fun releaseEffect(id:String,engine:Any){
        if(effects[id]===engine)effects.remove(id)
    }

    @Synchronized fun releaseEngine(engine:Any){
        effects.entries.removeAll{it.value===engine}
    }

    @Synchronized fun effectsFinished():Boolean=effects.isEmpty()
    @Synchronized fun hasActivePendingDeletion(ctx:Context):Boolean=current(ctx).id in pendingDeletions(ctx)
    /**
     * Intents without an epoch extra pass. Tagged ones must match id and epoch exactly, so one
     * tagged ("42",2) is refused after sign-out raises the epoch to 3.
     */
    fun acceptsIntent(ctx:Context,intent:Intent?):Boolean{
        if(intent==null||!intent.hasExtra("alvabex_account_epoch"))return true
        return current(ctx)==AccountHandle(intent.getStringExtra("alvabex_account_id"),intent.getLongExtra("alvabex_account_epoch",-1))
    }
    /**
     * Needs no transition, a real account id, and the bound account still current.
     */
    @Synchronized fun canStartCollection(ctx:Context):Boolean=transition==null&&owner(ctx).id!=null&&owner(ctx).id!=LEGACY&&isCurrent(ctx)

    /**
     * Only acts while still legacy. Device keys are copied, then the registry becomes ready with
     * no active account at epoch 1.
     */
    @Synchronized fun initializeSignedOut(ctx:Context,legacyValues:Map<*,*>){
        if(current(ctx).id!=LEGACY) return
        val device=devicePreferences(ctx).edit(); for((raw,value)in legacyValues){val key=raw as? String?:continue;if(key in deviceKeys)put(device,PREFIX+key,value)}
        check(device.commit()); check(registry(ctx).edit().putBoolean("ready",true).remove("active").putLong("epoch",1).commit())
    }

    /**
     * Moves from signed-out or legacy to account id. When legacyValues is given, legacy data is
     * migrated into that account.
     */
    @Synchronized fun activate(ctx:Context,id:String,token:String,legacyValues:Map<*,*>?){
        val old=current(ctx)
        // Migration was already done, so a late legacy call returns without effect.
        if(legacyValues!=null&&old.id!=LEGACY)return
        // Signing in again as the same account only checks the token. A mismatch throws, and the
        // epoch is unchanged.
        if(old.id==id){if(preferences(contextFor(ctx,old),FLUTTER).getString("flutter.auth_token",null)!=token)throw AccountChangedException();return}
        // namespace rejects ids that are not positive integers before anything is written.
        // Example: from ("",1) signed out, id "42" gets epoch 2.
        val next=AccountHandle(id,old.epoch+1); namespace(next); require(token.isNotBlank())
        // A signed-out (null) or legacy state may be left. A different signed-in account must be
        // deactivated first.
        if(old.id!=null&&old.id!=LEGACY&&old.id!=id)throw IllegalStateException("Sign out before switching accounts")
        val scoped=contextFor(ctx,next); listOf(noBackupDir(scoped),filesDir(scoped),cacheDir(scoped)).forEach{if(!it.mkdirs()&&!it.isDirectory)throw IllegalStateException("Account directory could not be prepared")}
        val writer=ctx.getSharedPreferences(preferenceName(next,FLUTTER),Context.MODE_PRIVATE).edit()
        if(old.id==LEGACY&&legacyValues!=null){
            val flutter=ctx.getSharedPreferences(FLUTTER,Context.MODE_PRIVATE)
            // The caller must present the same auth token the unscoped store holds.
            if(flutter.getString("flutter.auth_token",null)!=legacyValues["auth_token"])throw IllegalStateException("Legacy owner proof does not match")
            val p=registry(ctx); val pending=p.getString("legacy_pending_owner",null)
            // The claim is recorded before copying. The same id may retry after a failure, but any
            // other id is refused.
            if(pending!=null&&pending!=id)throw IllegalStateException("Legacy migration belongs to another account")
            check(p.edit().putString("legacy_pending_owner",id).commit())
            // The speaker centroid is taken from filesDir only when it is absent from the
            // no-backup directory.
            voiceNames.forEach{copyVerified(File(ctx.noBackupFilesDir,it),File(noBackupDir(scoped),it))}; if(!File(ctx.noBackupFilesDir,"speaker_centroid.bin").exists())copyVerified(File(ctx.filesDir,"speaker_centroid.bin"),File(noBackupDir(scoped),"speaker_centroid.bin"))
            copyVerified(File(ctx.filesDir,"reports"),File(filesDir(scoped),"reports")); ctx.getExternalFilesDir(null)?.let{external->exportNames.forEach{copyVerified(File(external,it),File(externalDir(scoped),it))}}
            // Entries read from the unscoped Flutter store below replace same-named entries passed
            // in legacyValues.
            val device=devicePreferences(ctx).edit(); val values=legacyValues.toMutableMap()
            // Values carrying the list prefix without its trailing "!" are not taken over
            flutter.all.forEach{(key,value)->if(key.startsWith(PREFIX)&&(value !is String||!value.startsWith(LIST.removeSuffix("!"))||value.startsWith(LIST)))values[key.removePrefix(PREFIX)]=decode(value)}
            values.forEach{(raw,value)->require(raw is String);if(raw in deviceKeys)put(device,PREFIX+raw,value) else put(writer,PREFIX+raw,value)}; check(device.commit())
            // Each native store is copied value for value, without put's encoding, into its
            // account-scoped file.
            nativeStores.forEach{store->val target=ctx.getSharedPreferences(preferenceName(next,store),Context.MODE_PRIVATE).edit();ctx.getSharedPreferences(store,Context.MODE_PRIVATE).all.forEach{(k,v)->putRaw(target,k,v)};check(target.commit())}
            writer.putBoolean("flutter.account_legacy_adopted",true)
        }
        // Session keys are written for every sign-in, after any migrated values, so they overwrite
        // migrated copies.
        writer.putString("flutter.auth_token",token).putString("flutter.account_id",id).putBoolean("flutter.session_migrated",true).putString("flutter.voice_dir_path",File(noBackupDir(scoped),"voice_analysis").path).putString("flutter.reports_dir_path",filesDir(scoped).path)
        check(writer.commit())
        // The registry switches last. If anything above throws, the previous account stays
        // current.
        check(registry(ctx).edit().putBoolean("ready",true).putString("active",id).putLong("epoch",next.epoch).commit())
    }

    /**
     * Example: handle ("42",2) leaves the registry with no active account at epoch 3, so current
     * returns (null,3).
     */
    @Synchronized fun deactivate(ctx:Context,handle:AccountHandle,expired:Boolean=false){
        assertCurrent(ctx,handle); val prefs=preferences(contextFor(ctx,handle),FLUTTER).edit()
        check(prefs.remove("flutter.auth_token").remove("flutter.session_migrated").putBoolean("flutter.collect_intent",false).remove("flutter.notif_harvest_scheduled_for").remove("flutter.notif_harvest_scheduled_kinds").commit())
        if(expired)check(devicePreferences(ctx).edit().putBoolean("flutter.session_expired",true).commit())
        check(registry(ctx).edit().putBoolean("ready",true).remove("active").putLong("epoch",handle.epoch+1).commit())
    }

    /**
     * A pending id that is not current is passed with epoch -1, which never equals the live
     * handle, so it is not deactivated.
     */
    @Synchronized fun retryPendingDeletion(ctx:Context){pendingDeletions(ctx).forEach{deleteAccount(ctx,current(ctx).takeIf{h->h.id==it}?:AccountHandle(it,-1))}}
    fun deleteAccount(ctx:Context,handle:AccountHandle)=synchronized(this){
        // Only the live account must match exactly. Deleting another account's leftovers needs no
        // handle check.
        require(handle.id!=null&&handle.id!=LEGACY); val expected=current(ctx); if(expected.id==handle.id)assertCurrent(ctx,handle)
        // The id is marked first, so a failure below leaves it for retryPendingDeletion.
        check(registry(ctx).edit().putStringSet("pending_deletions",pendingDeletions(ctx)+handle.id).commit())
        if(expected==handle)deactivate(ctx,handle)
        // Without external storage the fallback equals noBackupFilesDir, and distinct keeps it
        // from being visited twice.
        listOf(ctx.noBackupFilesDir,ctx.filesDir,ctx.cacheDir,ctx.getExternalFilesDir(null)?:ctx.noBackupFilesDir).distinct().forEach{val dir=deletionTarget(it,namespace(handle));if(dir.exists()&&!dir.deleteRecursively())throw IllegalStateException("Account files could not be removed")}
        (nativeStores+FLUTTER).forEach{ctx.deleteSharedPreferences(preferenceName(handle,it))}
        // Any other preference file with this account's prefix is removed too. For id 42 the
        // prefix is "Alvabex_42__".
        ownedPreferenceFiles(preferenceFileNames(ctx),handle).forEach{ctx.deleteSharedPreferences(it)}
        // The account that adopted legacy data also has the unscoped originals removed.
        if(registry(ctx).getString("legacy_pending_owner",null)==handle.id){
            voiceNames.forEach{removeLegacyTarget(ctx.noBackupFilesDir,it)}
            listOf("reports","speaker_centroid.bin").forEach{removeLegacyTarget(ctx.filesDir,it)}
            ctx.getExternalFilesDir(null)?.let{external->exportNames.forEach{removeLegacyTarget(external,it)}}
            (nativeStores+FLUTTER).forEach{ctx.deleteSharedPreferences(it)}
            check(registry(ctx).edit().remove("legacy_pending_owner").commit())
        }
        // Removes this id from the pending set and drops the single-value "pending_delete" key.
        var kept=false;check(registry(ctx).edit().putStringSet("pending_deletions",pendingDeletions(ctx).filter{if(!kept&&it==handle.id){kept=true;false}else true}.toSet()).remove("pending_delete").commit())
    }

    /**
     * Stamps the owner's id and epoch so acceptsIntent can later refuse the intent once that
     * account is no longer current.
     */
    fun tagIntent(ctx:Context,intent:Intent):Intent{val handle=owner(ctx); return intent.putExtra("alvabex_account_id",handle.id).putExtra("alvabex_account_epoch",handle.epoch)}
    /**
     * The file name is fixed from the owner at creation. Reads pass through unchanged.
     */
    fun preferences(ctx:Context,logicalName:String):SharedPreferences{val handle=owner(ctx); val p=ctx.getSharedPreferences(preferenceName(handle,logicalName),Context.MODE_PRIVATE)
        // Writes are only applied while the owning account is still the current one
        return object:SharedPreferences by p{override fun edit():SharedPreferences.Editor{val editor=p.edit(); return object:SharedPreferences.Editor by editor{
            /**
             * Each mutator returns this wrapper, not the inner editor, so a chained call still
             * ends in the checked apply or commit below.
             */
            override fun clear():SharedPreferences.Editor{editor.clear();return this}
            override fun putBoolean(k:String?,v:Boolean):SharedPreferences.Editor{editor.putBoolean(k,v);return this}
            override fun putFloat(k:String?,v:Float):SharedPreferences.Editor{editor.putFloat(k,v);return this}
            override fun putInt(k:String?,v:Int):SharedPreferences.Editor{editor.putInt(k,v);return this}
            override fun putLong(k:String?,v:Long):SharedPreferences.Editor{editor.putLong(k,v);return this}
            override fun putString(k:String?,v:String?):SharedPreferences.Editor{editor.putString(k,v);return this}
            override fun putStringSet(k:String?,v:MutableSet<String>?):SharedPreferences.Editor{editor.putStringSet(k,v);return this}
            override fun remove(k:String?):SharedPreferences.Editor{editor.remove(k);return this}
            /**
             * Changes are silently dropped when the account has moved on.
             */
            override fun apply(){synchronized(this@AccountStorage){if(current(ctx)==handle)editor.apply()}}
            /**
             * Returns false without writing when the account has moved on. Callers here wrap it in
             * check or throw.
             */
            override fun commit():Boolean=synchronized(this@AccountStorage){if(current(ctx)!=handle)false else editor.commit()}}}}}
    fun devicePreferences(ctx:Context):SharedPreferences=ctx.getSharedPreferences(DEVICE,0)
    fun filesDir(ctx:Context)=root(ctx,ctx.filesDir)
    fun noBackupDir(ctx:Context)=root(ctx,ctx.noBackupFilesDir)
    fun cacheDir(ctx:Context)=root(ctx,ctx.cacheDir)
    fun externalDir(ctx:Context)=root(ctx,ctx.getExternalFilesDir(null)?:ctx.noBackupFilesDir)
    /**
     * Only the cache directory is created here. The other two paths are returned as they stand.
     */
    @Synchronized fun paths(ctx:Context,handle:AccountHandle):Map<String,String>{assertCurrent(ctx,handle);val context=contextFor(ctx,handle);return mapOf("files" to filesDir(context).path,"voice" to noBackupDir(context).path,"cache" to cacheDir(context).also{it.mkdirs()}.path)}
    /**
     * The action runs while holding this object's lock, so the synchronized state changes here
     * cannot switch accounts during it.
     */
    fun <T> writeOwned(ctx:Context,action:()->T):T=synchronized(this){assertCurrent(ctx,owner(ctx));action()}
    /**
     * The scope must be day, week or month, and the key four digits, dash, two digits, with an
     * optional dash and two digits. The file name is "<scope>_<key>.json". The data is synced to a
     * temporary file and then renamed, and the temporary file is removed on every path.
     */
    @Synchronized fun writeReport(ctx:Context,handle:AccountHandle,scope:String,key:String,json:String){assertCurrent(ctx,handle);require(scope in setOf("day","week","month"));require(Pattern.matches("[0-9]{4}-[0-9]{2}(-[0-9]{2})?",key));val dir=File(filesDir(contextFor(ctx,handle)),"reports");check(dir.mkdirs()||dir.isDirectory);val target=File(dir,"${scope}_$key.json");val temp=File(dir,"$scope" + "_$key.json.account-write");try{FileOutputStream(temp).use{it.write(json.toByteArray());it.fd.sync()};if(!temp.renameTo(target))throw IllegalStateException("Report publication failed")}finally{check(!temp.exists()||temp.delete())}}
    /**
     * The runtime store takes priority. The Flutter store is read under the prefixed key, and a
     * value that is not a number gives null.
     */
    @Synchronized fun runtimeInt(ctx:Context,handle:AccountHandle,key:String):Long?{assertCurrent(ctx,handle);val context=contextFor(ctx,handle);val runtime=preferences(context,RUNTIME).all;return(runtime[key] as? Number)?.toLong()?:(preferences(context,FLUTTER).all[PREFIX+key] as? Number)?.toLong()}
    /**
     * Example: id "42" with "FlutterSharedPreferences" gives
     * "Alvabex_42__FlutterSharedPreferences". A null id uses "signed_out", and legacy keeps the
     * plain name.
     */
    fun preferenceName(handle:AccountHandle,logicalName:String):String{require(Pattern.matches("[A-Za-z0-9_]+",logicalName));return if(handle.id==LEGACY)logicalName else "Alvabex_${namespace(handle)}__$logicalName"}

    /**
     * Device-store values replace account values for device keys. Legacy state is refused until
     * migration.
     */
    @Synchronized fun snapshot(ctx:Context,expected:AccountHandle?=null):Map<String,Any?>{val handle=current(ctx);if(expected!=null)assertCurrent(ctx,expected);if(handle.id==LEGACY)throw IllegalStateException("ACCOUNT_MIGRATION_REQUIRED");val all=preferences(contextFor(ctx,handle),FLUTTER).all.filterKeys{it.startsWith(PREFIX)}.mapKeys{it.key.removePrefix(PREFIX)}.mapValues{decode(it.value)}.toMutableMap();devicePreferences(ctx).all.forEach{(raw,value)->val k=raw.removePrefix(PREFIX);if(k in deviceKeys)all[k]=decode(value)};return mapOf("accountId" to handle.id,"epoch" to handle.epoch,"preferences" to all)}
    @Synchronized fun registrySnapshot(ctx:Context)=current(ctx).let{mapOf("ready" to (it.id!=LEGACY),"accountId" to it.id,"epoch" to it.epoch)}

    /**
     * Applies one change and returns the fresh snapshot.
     */
    @Synchronized fun mutate(ctx:Context,handle:AccountHandle,operation:String,key:String?,value:Any?):Map<String,Any?>{assertCurrent(ctx,handle);val context=contextFor(ctx,handle)
        // A device key writes the device store. For "clear" with a null key, the account's Flutter
        // store is cleared.
        val edit=(if(deviceKeys.contains(key)) devicePreferences(ctx) else preferences(context,FLUTTER)).edit();val name=PREFIX+key
        require(operation=="clear"||!key.isNullOrEmpty()); when(operation){"clear"->edit.clear();"set"->put(edit,name,value);"remove"->edit.remove(name);else->throw IllegalStateException("Unknown preference operation")}
        if(!edit.commit())throw IllegalStateException("Account preferences were not saved")
        return snapshot(ctx,handle)
    }

    /**
     * Example: ["a","b"] is stored as LIST followed by ["a","b"], and decode returns the same
     * list. An Int is widened to Long.
     */
    private fun put(p:SharedPreferences.Editor,key:String,value:Any?) = when(value){
        is Double->p.putString(key,DOUBLE+value)
        is Int->p.putLong(key,value.toLong())
        is List<*>->p.putString(key,LIST+JSONArray(value))
        else->putRaw(p,key,value)
    }
    /**
     * A null value removes the key. Set elements must be Strings, or the cast throws.
     */
    private fun putRaw(p:SharedPreferences.Editor,key:String,value:Any?) = when(value){
        null->p.remove(key); is String->p.putString(key,value); is Boolean->p.putBoolean(key,value); is Int->p.putInt(key,value); is Long->p.putLong(key,value); is Float->p.putFloat(key,value); is Set<*>->p.putStringSet(key,value.map{it as String}.toSet()); else->throw IllegalStateException("Unsupported preference value")
    }
    /**
     * Reverses put: prefixed strings become a list of strings or a Double, a Float becomes a
     * Double, and a Set becomes a List.
     */
    private fun decode(value:Any?):Any?=when{value is String&&value.startsWith(LIST)->JSONArray(value.removePrefix(LIST)).let{a->(0 until a.length()).map{i->a.getString(i)}};value is String&&value.startsWith(DOUBLE)->value.removePrefix(DOUBLE).toDouble();value is Float->value.toDouble();value is Set<*>->value.toList();else->value}
    /**
     * Example: account "42" maps filesDir to filesDir/accounts/42. Legacy uses the parent itself,
     * and signed-out throws.
     */
    private fun root(ctx:Context,parent:File):File{val handle=owner(ctx); return when(handle.id){LEGACY->parent;null->throw IllegalStateException("Sign in before accessing personal files");else->File(parent,"accounts/${namespace(handle)}")}}
    /**
     * Accepts 1 to 19 digits without a leading zero, so "0" and "042" throw.
     */
    private fun namespace(handle:AccountHandle):String=when(val id=handle.id){null->"signed_out";LEGACY->LEGACY;else->{require(Pattern.matches("[1-9][0-9]{0,18}",id)){"Invalid account ID"};id}}
    /**
     * The union of the pending set and the single "pending_delete" entry.
     */
    private fun pendingDeletions(ctx:Context):Set<String> =registry(ctx).getStringSet("pending_deletions",emptySet())!!.toSet().plus(registry(ctx).getString("pending_delete",null)?.let{setOf(it)}?:emptySet())
    private fun registry(ctx:Context)=ctx.getSharedPreferences(REGISTRY,Context.MODE_PRIVATE)
    // Refuses account directories that are reached through symlinks or resolve elsewhere
    internal fun deletionTarget(base:File,id:String):File{require(Pattern.matches("[1-9][0-9]{0,18}",id));val root=File(base,"accounts");if(root.canonicalFile!=File(base.canonicalFile,"accounts"))throw IllegalStateException("Account root redirects");val target=File(root,id);if(Files.isSymbolicLink(root.toPath())||Files.isSymbolicLink(target.toPath()))throw IllegalStateException("Account path redirects");if(target.canonicalFile!=File(root.canonicalFile,id))throw IllegalStateException("Account directory redirects")
        return target.canonicalFile}
    /**
     * A name whose canonical parent is not base fails the check before anything is deleted.
     */
    private fun removeLegacyTarget(base:File,name:String){val file=File(base,name);check(file.canonicalFile.parentFile==base.canonicalFile);if(file.exists()&&!file.deleteRecursively())throw IllegalStateException("Legacy account files could not be removed")}
    /**
     * Any failure yields an empty list, and the extra-file cleanup then removes nothing.
     */
    private fun preferenceFileNames(ctx:Context):List<String> =runCatching{(File(ctx.dataDir,"shared_prefs").list()?:emptyArray()).filter{it.endsWith(".xml")}.map{it.removeSuffix(".xml")}}.getOrDefault(emptyList())
    /**
     * Only non-legacy accounts with an id have such a prefix.
     */
    internal fun ownedPreferenceFiles(names:Collection<String>,handle:AccountHandle):List<String>{require(handle.id!=null&&handle.id!=LEGACY);val prefix=preferenceName(handle,"x").removeSuffix("x");return names.filter{it.startsWith(prefix)}}
    // Copies through a temporary file and renames it only after the SHA-256 digests match
    private fun copyVerified(source:File,target:File){if(!source.exists())return;if(source.isDirectory){check(target.mkdirs()||target.isDirectory);requireNotNull(source.listFiles()).forEach{copyVerified(it,File(target,it.name))};return};if(target.isFile&&digest(source).contentEquals(digest(target)))return;check(target.parentFile!!.mkdirs()||target.parentFile!!.isDirectory);val temp=File(target.parentFile,"${target.name}.account-copy");source.inputStream().use{input->temp.outputStream().use{output->input.copyTo(output);output.fd.sync()}};if(!digest(source).contentEquals(digest(temp)))throw IllegalStateException("Account migration verification failed");if(!temp.renameTo(target))throw IllegalStateException("Account migration rename failed")}
    /**
     * Reads in 64 KiB chunks, so large voice files are never held in memory whole.
     */
    private fun digest(file:File):ByteArray=FileInputStream(file).use{input->val digest=MessageDigest.getInstance("SHA-256");val buffer=ByteArray(65536);while(true){val read=input.read(buffer);if(read<0)break;digest.update(buffer,0,read)};digest.digest()}
}
